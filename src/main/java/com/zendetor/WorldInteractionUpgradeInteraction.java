/*
 * Installs speed cards on right-click: a sneaking player who may build, holds an item with speed
 * steps and may use the targeted world-interaction machine has cards installed server-side, and
 * the event is cancelled on both sides so normal block or item use does not run.
 */
package com.zendetor;

import com.zendetor.world.WorldInteractionItems;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Installs held speed cards into a world-interaction machine on shift-right-click.
 */
public final class WorldInteractionUpgradeInteraction {
    private WorldInteractionUpgradeInteraction() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled()) return;
        Player player = event.getEntity();
        Level level = event.getLevel();
        ItemStack held = event.getItemStack();
        if (!player.isShiftKeyDown() || player.isSpectator() || !player.getAbilities().mayBuild
                || WorldInteractionItems.speedSteps(held) == 0
                || !level.mayInteract(player, event.getPos())
                || !player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), held)
                || !(level.getBlockEntity(event.getPos()) instanceof WorldInteractionBlockEntity machine)) return;
        if (!level.isClientSide) {
            int installed = machine.installUpgradeCards(held);
            // Only the count the machine reports as installed is removed, and creative players
            // keep theirs.
            if (!player.getAbilities().instabuild) held.shrink(installed);
        }
        event.setCanceled(true);
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
