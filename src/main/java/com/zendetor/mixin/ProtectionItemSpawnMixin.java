/*
 * Lets StructureDismantle and then ProtectionService claim any entity before
 * ServerLevel.addFreshEntity adds it, and a claimed entity is never added.
 */
package com.zendetor.mixin;

import com.zendetor.protection.ProtectionService;
import com.zendetor.structure.StructureDismantle;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
public abstract class ProtectionItemSpawnMixin {
    @Inject(method = "addFreshEntity", at = @At("HEAD"), cancellable = true)
    private void ae2mm$captureDrop(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        var level = (ServerLevel) (Object) this;
        // Setting the return value to true cancels the stock method while still reporting success
        // to its caller.
        if (StructureDismantle.capture(level, entity) || ProtectionService.captureEntity(level, entity)) cir.setReturnValue(true);
    }
}
