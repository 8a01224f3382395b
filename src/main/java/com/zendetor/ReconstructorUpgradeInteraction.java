/*
 * Installs speed upgrade cards into a reconstructor when a player sneak-right-clicks it with a
 * card. The player must be able to build, interact with the block and use the item there. Any
 * other right-click passes through untouched.
 */
package com.zendetor;

import com.zendetor.grower.TimeCrystalGrowerItems;

import net.minecraft.world.InteractionResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class ReconstructorUpgradeInteraction {
    private ReconstructorUpgradeInteraction() {}

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled()) return;
        var player = event.getEntity();
        var level = event.getLevel();
        var held = event.getItemStack();
        if (!(player.isShiftKeyDown() && !player.isSpectator() && player.getAbilities().mayBuild
                && TimeCrystalGrowerItems.speedSteps(held) != 0
                && level.mayInteract(player, event.getPos())
                && player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), held))
                || !(level.getBlockEntity(event.getPos()) instanceof
                        ReconstructorBlockEntity machine))
            return;
        // Installation happens only on the server, and the held stack shrinks by the number
        // installed, except in creative mode.
        if (!level.isClientSide) {
            int installed = machine.installCards(held);
            if (!player.getAbilities().instabuild) held.shrink(installed);
        }
        // Cancelling on both sides with a sided success result keeps the block's normal use from
        // also running.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
