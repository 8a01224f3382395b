/*
 * Handles a sneaking right-click on an Empowerer block with a held speed card by putting the cards
 * straight into the machine's upgrade slots. The held stack shrinks by however many were accepted,
 * unless the player builds instantly.
 */
package com.zendetor;

import com.zendetor.grower.TimeCrystalGrowerItems;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class EmpowererUpgradeInteraction {
    private EmpowererUpgradeInteraction() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // An event cancelled by an earlier handler is left alone.
        if (event.isCanceled()) {
            return;
        }
        Player player = event.getEntity();
        Level level = event.getLevel();
        ItemStack held = event.getItemStack();
        if (!player.isShiftKeyDown() || player.isSpectator() || !player.getAbilities().mayBuild
            || TimeCrystalGrowerItems.speedSteps(held) == 0 || !level.mayInteract(player, event.getPos())
            || !player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), held)
            || !(level.getBlockEntity(event.getPos()) instanceof EmpowererBlockEntity machine)) {
            return;
        }
        if (!level.isClientSide) {
            // Only the server installs cards; installCards reports how many it took, and that
            // count comes off the held stack.
            int installed = machine.installCards(held);
            if (!player.getAbilities().instabuild) {
                held.shrink(installed);
            }
        }
        // The event is cancelled on both sides, so the block's normal use does not also run, and
        // the client reports success.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
