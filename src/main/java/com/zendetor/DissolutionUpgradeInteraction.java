/*
 * Lets a player who may build and interact at a dissolution chamber shift-right-click it with an
 * upgrade card in hand, installing the cards straight from the hand.
 */
package com.zendetor;

import com.zendetor.latex.LatexUpgrades;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class DissolutionUpgradeInteraction {
    private DissolutionUpgradeInteraction() {}

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        ItemStack held = event.getItemStack();
        if (!player.isShiftKeyDown() || player.isSpectator() || !player.getAbilities().mayBuild
                || LatexUpgrades.kind(held) < 0 || !level.mayInteract(player, event.getPos())
                || !player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), held)
                || !(level.getBlockEntity(event.getPos()) instanceof DissolutionChamberBlockEntity machine)) return;
        // Only the server installs, and the held stack shrinks by the count installed except in
        // creative. Both sides cancel the event so the block's own use does not run.
        if (!level.isClientSide) {
            int installed = machine.installUpgradeCards(held);
            if (!player.getAbilities().instabuild) held.shrink(installed);
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
