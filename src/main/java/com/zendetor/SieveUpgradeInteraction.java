/*
 * Handles sneak-right-clicks on a sieve block entity with an item that has speed steps, installing
 * it as upgrade cards instead of the block's normal use. Spectators, players who cannot build, and
 * targets the player may not interact with or use the item at are left untouched.
 */
package com.zendetor;

import com.zendetor.grower.TimeCrystalGrowerItems;

import net.minecraft.world.InteractionResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class SieveUpgradeInteraction {

    private SieveUpgradeInteraction() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled()) {
            return;
        }

        var player = event.getEntity();
        var level = event.getLevel();
        var held = event.getItemStack();
        if (player.isShiftKeyDown()
                && !player.isSpectator()
                && player.getAbilities().mayBuild
                && TimeCrystalGrowerItems.speedSteps(held) != 0
                && level.mayInteract(player, event.getPos())
                && player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), held)
                && level.getBlockEntity(event.getPos()) instanceof SieveBlockEntity machine) {
            // Only the server installs cards, and the held stack shrinks by the number installed
            // unless the player is in creative mode.
            if (!level.isClientSide) {
                var installed = machine.installCards(held);
                if (!player.getAbilities().instabuild) {
                    held.shrink(installed);
                }
            }
            // The event is cancelled on both sides so that no further use happens, and the success
            // result is marked sided for the client.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
        }
    }
}
