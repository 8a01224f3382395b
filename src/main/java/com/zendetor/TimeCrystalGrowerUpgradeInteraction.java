/*
 * Lets a sneaking player install speedup cards on a time crystal grower by right-clicking it with
 * a stack of them. The handler checks in turn: the event is not already cancelled, the player may
 * build, the held stack has a nonzero speed step, and the player has permission at the clicked
 * position and face. Only the server moves cards, via the block entity's installUpgradeCards. Both
 * sides cancel the event, so the normal block or item use never runs.
 */
package com.zendetor;

import com.zendetor.grower.TimeCrystalGrowerItems;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Shift+right-click with speedup cards to install them directly on a machine.
 */
public final class TimeCrystalGrowerUpgradeInteraction {
    private TimeCrystalGrowerUpgradeInteraction() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Another listener has already claimed this click, so the cards are left alone.
        if (event.isCanceled()) {
            return;
        }
        Player player = event.getEntity();
        Level level = event.getLevel();
        ItemStack held = event.getItemStack();
        if (!player.isShiftKeyDown()
                || player.isSpectator()
                || !player.getAbilities().mayBuild
                || TimeCrystalGrowerItems.speedSteps(held) == 0
                || !level.mayInteract(player, event.getPos())
                || !player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), held)) {
            return;
        }
        if (!(level.getBlockEntity(event.getPos()) instanceof TimeCrystalGrowerBlockEntity machine)) {
            return;
        }

        // The client only cancels and reports success, which keeps both sides from running the
        // vanilla use. The server consumes exactly the number of cards the machine accepted, and
        // creative players keep theirs.
        if (!level.isClientSide) {
            int inserted = machine.installUpgradeCards(held);
            if (!player.getAbilities().instabuild) {
                held.shrink(inserted);
            }
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
