/*
 * Counts the items held at a block position as a map from AE item key to total count, where sums
 * stop at Long.MAX_VALUE instead of overflowing. read tries a vanilla Container first, joining
 * both chest halves when asked to. If there is none, it tries the unsided item handler capability
 * and then each sided handler. The View's container flag records whether any inventory was found,
 * separately from whether it holds items.
 */
package com.zendetor.protection;

import appeng.api.stacks.AEItemKey;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public final class ProtectionInventory {
	private ProtectionInventory() {
	}

	/**
	 * container is true even for an empty inventory. count sums all entries with saturation.
	 */
	public record View(boolean container, Map<AEItemKey, Long> items) {
		public long count() {
			var result = 0L;
			for (var value : items.values())
				result = ProtectionNumbers.add(result, value);
			return result;
		}
	}

	public static void add(Map<AEItemKey, Long> items, ItemStack stack) {
		if (stack.isEmpty() || stack.getCount() <= 0)
			return;
		// Stacks of the same item key merge by saturating addition, so one item split across slots
		// ends up as a single entry.
		items.merge(AEItemKey.of(stack), (long) stack.getCount(), ProtectionNumbers::add);
	}

	public static View read(ServerLevel level, BlockPos pos, boolean doubleChest) {
		// An unloaded position, or one with no block entity, reports no inventory.
		if (!level.hasChunkAt(pos))
			return new View(false, Map.of());
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity == null)
			return new View(false, Map.of());
		Container container = blockEntity instanceof Container value ? value : null;
		BlockState state = level.getBlockState(pos);
		// Only chests that are part of a double chest take this branch. A single chest keeps its
		// own container.
		if (doubleChest && state.getBlock() instanceof ChestBlock chest && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
			var neighbor = pos.relative(ChestBlock.getConnectedDirection(state));
			// Only merge both halves when the other half is loaded; otherwise read this half alone
			if (level.hasChunkAt(neighbor))
				container = ChestBlock.getContainer(chest, state, level, pos, true);
		}

		var items = new LinkedHashMap<AEItemKey, Long>();
		if (container != null) {
			for (var slot = 0; slot < container.getContainerSize(); slot++)
				add(items, container.getItem(slot));
			return new View(true, items);
		}
		// The null side asks for the unsided handler. When one exists, it alone is read and the
		// sided handlers are skipped.
		IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
		if (handler != null)
			return read(handler);

		// Sided handlers may share one instance across faces; count each instance once
		Set<IItemHandler> seen = Collections.newSetFromMap(new IdentityHashMap<IItemHandler, Boolean>());
		var present = false;
		for (var side : Direction.values()) {
			handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
			if (handler == null || !seen.add(handler))
				continue;
			present = true;
			for (var entry : read(handler).items().entrySet())
				items.merge(entry.getKey(), entry.getValue(), ProtectionNumbers::add);
		}
		// present stays false when no side exposed a handler, so a block with no inventory gives
		// View(false, empty).
		return new View(present, items);
	}

	private static View read(IItemHandler handler) {
		var items = new LinkedHashMap<AEItemKey, Long>();
		for (var slot = 0; slot < handler.getSlots(); slot++)
			add(items, handler.getStackInSlot(slot));
		return new View(true, items);
	}
}
