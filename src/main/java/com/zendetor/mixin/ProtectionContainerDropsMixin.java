/*
 * Intercepts every Containers.dropItemStack call before it runs. If StructureDismantle.capture or
 * ProtectionService.captureStack claims the stack, the drop is cancelled and no item entity is
 * spawned.
 */
package com.zendetor.mixin;

import com.zendetor.protection.ProtectionService;
import com.zendetor.structure.StructureDismantle;

import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Containers.class)
public abstract class ProtectionContainerDropsMixin {
    @Inject(method = "dropItemStack", at = @At("HEAD"), cancellable = true)
    private static void ae2mm$captureContents(Level level, double x, double y, double z, ItemStack stack, CallbackInfo ci) {
        // The || short-circuits, so ProtectionService is asked only when StructureDismantle did
        // not capture the stack.
        if (StructureDismantle.capture(level, stack) || ProtectionService.captureStack(level, x, y, z, stack)) ci.cancel();
    }
}
