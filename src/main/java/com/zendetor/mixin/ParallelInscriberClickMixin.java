/*
 * Adds two head hooks to AE2's base menu. A SWAP click, from a hotbar number key or the offhand
 * swap key, is first offered to InscriberOutputActions.swap. A quick move is first offered to
 * MultiplicationMenus.quickMove. Either hook ends the original method only when its handler takes
 * the action.
 */
package com.zendetor.mixin;

import appeng.menu.AEBaseMenu;

import com.zendetor.inscriber.InscriberOutputActions;
import com.zendetor.production.MultiplicationMenus;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes output swaps and dedicated-slot quick moves to their own handlers. */
@Mixin(value = AEBaseMenu.class, remap = false)
public abstract class ParallelInscriberClickMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void amm$bulkOutputSwap(
            int slotIndex, int swapBack, ClickType clickType,
            Player player, CallbackInfo ci) {
        // Other click types skip the handler; a false return lets AE2 process the swap normally.
        if (clickType == ClickType.SWAP
                && InscriberOutputActions.swap(
                        (AEBaseMenu) (Object) this, slotIndex, swapBack, player)) {
            ci.cancel();
        }
    }

    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void amm$dedicatedQuickMove(
            Player player, int slotIndex,
            CallbackInfoReturnable<ItemStack> cir) {
        ItemStack result = MultiplicationMenus.quickMove(
                (AEBaseMenu) (Object) this, player, slotIndex);
        // Null means the slot was not handled, so AE2's quick move runs. Any non-null stack,
        // including an empty one, becomes the result and stops the original.
        if (result != null) {
            cir.setReturnValue(result);
        }
    }
}
