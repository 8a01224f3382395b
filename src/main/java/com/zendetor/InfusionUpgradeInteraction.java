/*
 * Handles sneaking right-clicks on blocks with an accepted upgrade card in hand. It does nothing
 * for other block entities. On the pedestal, crafting core or fish block it installs cards on the
 * server, shrinks the held stack by the number installed, and cancels the event on both sides so
 * the block's normal use is skipped.
 */
package com.zendetor;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Installs held upgrade cards into a supported machine when a sneaking
 * player right-clicks it.
 */
public final class InfusionUpgradeInteraction {
    private InfusionUpgradeInteraction() {}

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        ItemStack heldStack = event.getItemStack();
        // Cheap player checks come first: sneaking, not a spectator, allowed to build, and holding
        // a card.
        if (!player.isShiftKeyDown() || player.isSpectator() || !player.getAbilities().mayBuild
                || !InfusionUpgradeCards.accepts(heldStack)) {
            return;
        }
        // The player must be allowed to change this position and use the item on the clicked face.
        if (!level.mayInteract(player, event.getPos())
                || !player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), heldStack)) {
            return;
        }

        BlockEntity blockEntity = level.getBlockEntity(event.getPos());
        // Other block entities leave the event uncanceled, so normal interaction goes ahead.
        if (!(blockEntity instanceof InfusionPedestaBlockEntity)
                && !(blockEntity instanceof CraftingCoreBlockEntity)
                && !(blockEntity instanceof AEFishBlockEntity)) return;
        // Only the server changes inventories; the client just cancels the event so both sides
        // agree.
        if (!level.isClientSide) {
            int installed = blockEntity instanceof InfusionPedestaBlockEntity altar
                    ? altar.installUpgradeCards(heldStack)
                    : blockEntity instanceof CraftingCoreBlockEntity core
                        ? core.installUpgradeCards(heldStack)
                        : ((AEFishBlockEntity) blockEntity).installUpgradeCards(heldStack);
            // The install call returns how many cards it used; for example, holding 3 with 2
            // installed leaves 1. Creative players keep the whole stack.
            if (!player.getAbilities().instabuild) heldStack.shrink(installed);
        }
        event.setCanceled(true);
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
