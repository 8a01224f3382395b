package com.zendetor;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Installs upgrade cards by shift-right-clicking an Adaptive Compact Factory with them.
 */
public final class AdaptiveUpgradeInteraction {
    private AdaptiveUpgradeInteraction() {}

    /**
     * Installs the held upgrade cards when a player who may build and use the item there shift-right-clicks a factory.
     *
     * <p>
     * Only the number of cards the block entity reports as installed is removed from the stack, and creative players
     * keep theirs. Items that are not upgrade cards are left to the ordinary interaction.
     */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        var player = event.getEntity();
        var level = event.getLevel();
        ItemStack held = event.getItemStack();
        // Any failed check leaves the click to the normal block and item interaction. A card value
        // of 0 means the held item is not an upgrade card.
        if (!player.isShiftKeyDown()
                || player.isSpectator()
                || !player.getAbilities().mayBuild
                || AdaptiveCompactFactoryBlockEntity.card(held) == 0
                || !level.mayInteract(player, event.getPos())
                || !player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), held)) {
            return;
        }
        if (!(level.getBlockEntity(event.getPos()) instanceof AdaptiveCompactFactoryBlockEntity m)) {
            return;
        }
        // Only the server installs and consumes cards. The client just cancels and reports
        // success.
        if (!level.isClientSide) {
            int installed = m.installUpgradeCards(held);
            if (!player.getAbilities().instabuild) {
                held.shrink(installed);
            }
        }
        // Cancelled on both sides so the factory's ordinary use does not also run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
