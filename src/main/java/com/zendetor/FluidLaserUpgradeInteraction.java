/*
 * Handles sneak-right-clicking a fluid laser base with a latex upgrade card or healing item. The
 * server installs as many as the machine takes and removes that many from the hand unless the
 * player is in creative. Both sides cancel the event with a success result, so the block's and
 * item's normal use doesn't run.
 */
package com.zendetor;

import com.zendetor.laser.FluidLaserSlots;
import com.zendetor.latex.LatexUpgrades;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class FluidLaserUpgradeInteraction {
    private FluidLaserUpgradeInteraction() {}

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        ItemStack stack = event.getItemStack();
        // If any check fails, the method returns without touching the event, leaving normal
        // interaction in place.
        if (!player.isShiftKeyDown() || player.isSpectator() || !player.getAbilities().mayBuild
                || (LatexUpgrades.kind(stack) < 0 && FluidLaserSlots.healingTier(stack) == 0) || !level.mayInteract(player, event.getPos())
                || !player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), stack)
                || !(level.getBlockEntity(event.getPos()) instanceof FluidLaserBaseBlockEntity machine)) {
            return;
        }
        if (!level.isClientSide) {
            int installed = machine.installUpgradeCards(stack);
            if (!player.getAbilities().instabuild) stack.shrink(installed);
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
