/*
 * Lets a sneaking player with an energizing upgrade card right-click an energizing block to
 * install the cards directly. This follows the same checks, server-only install and event
 * cancellation as the Empowerer card handler, using the card test and install method of the
 * energizing machine.
 */
package com.zendetor;

import com.zendetor.energizing.EnergizingUpgrades;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class EnergizingUpgradeInteraction {
    private EnergizingUpgradeInteraction() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        ItemStack held = event.getItemStack();
        // The handler continues only if the player is sneaking, is not a spectator, may build,
        // holds a card, may use it on that face, and the block entity is an energizing machine.
        if (!player.isShiftKeyDown() || player.isSpectator() || !player.getAbilities().mayBuild
            || !EnergizingUpgrades.isCard(held) || !level.mayInteract(player, event.getPos())
            || !player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), held)
            || !(level.getBlockEntity(event.getPos()) instanceof AEEnergizingBlockEntity machine)) {
            return;
        }
        if (!level.isClientSide) {
            // The server installs as many cards as the machine accepts, and a creative player
            // keeps the full stack.
            int installed = machine.installUpgradeCards(held);
            if (!player.getAbilities().instabuild) {
                held.shrink(installed);
            }
        }
        // Cancelling on both sides stops the block from also opening its screen.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
