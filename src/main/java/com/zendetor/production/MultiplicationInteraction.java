/*
 * Lets a player install the multiplication card by shift-right-clicking a block whose block entity
 * is a MultiplicationHost. The handler bails out early for anything other than a sneaking,
 * build-capable player who holds the card and may use it on that position. On the server it puts a
 * single card into slot 0 of the host's upgrade container, but only if that slot is empty and
 * accepts it. On both sides it then cancels the event, so the block's normal use never runs.
 */
package com.zendetor.production;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Installs the multiplication card by shift-right-clicking a machine that takes one. */
public final class MultiplicationInteraction {
    private MultiplicationInteraction() {
    }

    /**
     * Puts one held card into the machine's card slot if the slot accepts it. Creative players
     * keep the card. Anything but the card, or a block without a card slot, is left to the other
     * interactions.
     */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        ItemStack held = event.getItemStack();
        // isCard is false for every item while the card is not registered.
        if (!player.isShiftKeyDown() || player.isSpectator() || !player.getAbilities().mayBuild
                || !MultiplicationUpgrade.isCard(held) || !level.mayInteract(player, event.getPos())
                || !player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), held)
                || !(level.getBlockEntity(event.getPos()) instanceof MultiplicationHost host)) {
            return;
        }
        // Only the server installs. Cancelling on both sides suppresses the normal block use.
        if (!level.isClientSide) {
            var upgrade = host.multiplicationUpgrade();
            // The emptiness check keeps cards from stacking in the slot. With a card already
            // installed, the held stack is untouched, but the event is still cancelled below.
            if (upgrade.isEmpty() && upgrade.canPlaceItem(0, held)) {
                // The slot gets its own one-item copy rather than the held stack. With five cards
                // held, the slot gets one, and the shrink below leaves four in hand.
                upgrade.setItem(0, held.copyWithCount(1));
                if (!player.getAbilities().instabuild) {
                    held.shrink(1);
                }
            }
        }
        event.setCanceled(true);
        // sidedSuccess yields SUCCESS on the client, which swings the arm, and CONSUME on the
        // server. Both sides therefore report the same handled click.
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
