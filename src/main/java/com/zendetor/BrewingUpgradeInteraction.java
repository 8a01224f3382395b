/*
 * Lets a sneaking player install held brewing upgrade cards into an AEBrewingBlockEntity by
 * right-clicking it, removing from the hand only the number installed unless in creative mode.
 */
package com.zendetor;

import com.zendetor.brewing.BrewingUpgrades;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class BrewingUpgradeInteraction
{
    private BrewingUpgradeInteraction() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        ItemStack held = event.getItemStack();
        // Any failed check returns without cancelling, so the click falls through to normal use.
        if (!player.isShiftKeyDown() || player.isSpectator() || !player.getAbilities().mayBuild
                || !BrewingUpgrades.isCard(held) || !level.mayInteract(player, event.getPos())
                || !player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), held)
                || !(level.getBlockEntity(event.getPos()) instanceof AEBrewingBlockEntity machine)) {
            return;
        }

        if (!level.isClientSide) {
            int installed = machine.installUpgradeCards(held);
            if (!player.getAbilities().instabuild) {
                held.shrink(installed);
            }
        }
        // Cancelling on the client too stops normal use there; sidedSuccess reports success on the
        // client and consume on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
