/*
 * Handles sneaking right-clicks on the latex processor with an item LatexUpgrades recognizes. The
 * server installs the cards and shrinks the held stack by the number installed. The event is
 * canceled on both sides only when the clicked block is that processor, so other blocks keep their
 * normal behavior.
 */
package com.zendetor;

import com.zendetor.latex.LatexUpgrades;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class LatexUpgradeInteraction {
    private LatexUpgradeInteraction() {}

    public static void onRightClickBlock(
            PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        ItemStack held = event.getItemStack();
        // One guard covers sneaking, spectators, build rights, the held item's kind and permission
        // to use it on this position and face.
        if (!player.isShiftKeyDown() || player.isSpectator()
                || !player.getAbilities().mayBuild
                || LatexUpgrades.kind(held) < 0
                || !level.mayInteract(player, event.getPos())
                || !player.mayUseItemAt(event.getPos(),
                        event.getHitVec().getDirection(), held)) return;
        if (level.getBlockEntity(event.getPos())
                instanceof LatexExtractionProcessorBlockEntity machine) {
            // Only the server installs cards; the client just cancels the event so both sides
            // agree.
            if (!level.isClientSide) {
                int installed = machine.installUpgradeCards(held);
                // Creative players keep the stack; otherwise it shrinks by the number installed,
                // for example from 4 to 1 when 3 fit.
                if (!player.getAbilities().instabuild) held.shrink(installed);
            }
            event.setCanceled(true);
            // Gives SUCCESS on the client, which swings the arm, and CONSUME on the server.
            event.setCancellationResult(
                    InteractionResult.sidedSuccess(level.isClientSide));
        }
    }
}
