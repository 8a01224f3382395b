/*
 * Hooks the start of handleBreak in an external mining strategy class and runs its break event
 * through ProtectionService.breaking first. @Pseudo keeps loading from failing when that class is
 * absent.
 */
package com.zendetor.mixin;

import com.zendetor.protection.ProtectionService;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.sorrowmist.useless.utils.mining.DefaultMiningStrategy", remap = false)
public abstract class ProtectionWandNormalBreakMixin {
    @Inject(method = "handleBreak", at = @At("HEAD"), cancellable = true)
    private void ae2mm$checkNormalBreak(BlockEvent.BreakEvent event, ItemStack tool, Player player, CallbackInfo ci) {
        ProtectionService.breaking(event);
        // breaking signals refusal by cancelling the event, and that is mirrored onto the callback
        // so the strategy's own break handling is skipped.
        if (event.isCanceled()) ci.cancel();
    }
}
