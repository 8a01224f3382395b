/*
 * Installs upgrade cards when a sneaking player right-clicks a Gene Bank block entity with a
 * speed-step item. On the server the held stack shrinks by the number of cards the machine
 * accepted, unless the player has instabuild. Both sides cancel the event and report success, so
 * the block's normal use does not run.
 */
package com.zendetor;

import com.zendetor.grower.TimeCrystalGrowerItems;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Converts a sneaking hand click on a Gene Bank into card installation.
 */
public final class BeeGeneBankUpgradeInteraction {
	private BeeGeneBankUpgradeInteraction() {}

	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		if (event.isCanceled()) return;
		Player player = event.getEntity();
		Level level = event.getLevel();
		ItemStack held = event.getItemStack();
		// The shortcut applies only to a sneaking, building-allowed, non-spectator player with
		// permission at that position and face, aiming at a Gene Bank.
		if (!player.isShiftKeyDown() || player.isSpectator() || !player.getAbilities().mayBuild
				|| TimeCrystalGrowerItems.speedSteps(held) == 0 || !level.mayInteract(player, event.getPos())
				|| !player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), held)
				|| !(level.getBlockEntity(event.getPos()) instanceof BeeGeneBankBlockEntity machine)) return;

		if (!level.isClientSide) {
			int installed = machine.installCards(held);
			if (!player.getAbilities().instabuild) held.shrink(installed);
		}
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
	}
}
