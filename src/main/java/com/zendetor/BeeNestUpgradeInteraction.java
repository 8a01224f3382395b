/*
 * Handles sneak-right-clicks on a BeeNestBlockEntity with an item whose speedSteps is nonzero. The
 * server installs as many cards as the nest takes and removes that many from the hand unless the
 * player is in creative mode. Both sides then cancel the event, so the block's normal use does not
 * run.
 */
package com.zendetor;

import com.zendetor.grower.TimeCrystalGrowerItems;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class BeeNestUpgradeInteraction
{
    private BeeNestUpgradeInteraction() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Leaves events that another handler already cancelled untouched.
        if (event.isCanceled()) {
            return;
        }

        Player player = event.getEntity();
        Level level = event.getLevel();
        ItemStack held = event.getItemStack();
        if (!player.isShiftKeyDown() || player.isSpectator() || !player.getAbilities().mayBuild
                || TimeCrystalGrowerItems.speedSteps(held) == 0 || !level.mayInteract(player, event.getPos())
                || !player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), held)
                || !(level.getBlockEntity(event.getPos()) instanceof BeeNestBlockEntity machine)) {
            return;
        }

        if (!level.isClientSide) {
            int installed = machine.installCards(held);
            if (!player.getAbilities().instabuild) {
                held.shrink(installed);
            }
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
