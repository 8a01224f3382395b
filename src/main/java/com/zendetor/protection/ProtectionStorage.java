/*
 * Gathers the basic storage cells behind an ME network and checks or performs inserting a set of
 * items across them. Each cell pairs its live storage with a detached copy built from the cell
 * item and current contents. fits fills the copies, so space taken by one item counts against the
 * next, and deliver inserts into the live storages only after that check passes.
 */
package com.zendetor.protection;

import appeng.api.config.Actionable;
import appeng.api.ids.AEComponents;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.MEStorage;
import appeng.me.cells.BasicCellInventory;
import appeng.me.storage.DriveWatcher;

import com.zendetor.mixin.ProtectionCellAccess;
import com.zendetor.mixin.ProtectionNetworkStorageAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProtectionStorage {
	private ProtectionStorage() {
	}

	public record Cell(MEStorage live, BasicCellInventory copy) {
	}

	public static List<Cell> cells(MEStorage network) {
		var cells = new ArrayList<Cell>();
		// An identity set lists a cell reachable through several mounts only once.
		var seen = Collections.newSetFromMap(new IdentityHashMap<>());
		if (network instanceof ProtectionNetworkStorageAccess access) {
			for (var mounted : access.ae2mm$mountedStorage().values()) {
				for (var storage : List.copyOf(mounted)) {
					add(storage, cells, seen);
				}
			}
		} else {
			add(network, cells, seen);
		}
		return cells;
	}

	private static void add(MEStorage storage, List<Cell> cells, Set<Object> seen) {
		var cell = storage instanceof DriveWatcher watcher ? watcher.getCell() : storage;
		// Keeps only exact BasicCellInventory instances, skipping subclasses, repeats and cells
		// that void overflow.
		if (cell.getClass() != BasicCellInventory.class
				|| !(cell instanceof ProtectionCellAccess access) || !seen.add(cell)) {
			return;
		}
		if (access.ae2mm$voidsOverflow()) {
			return;
		}
		var item = access.ae2mm$cellItem().copy();
		var stacks = new ArrayList<GenericStack>();
		for (var entry : cell.getAvailableStacks()) {
			stacks.add(new GenericStack(entry.getKey(), entry.getLongValue()));
		}
		item.set(AEComponents.STORAGE_CELL_INV, List.copyOf(stacks));
		var copy = BasicCellInventory.createInventory(item, null);
		if (copy != null) {
			cells.add(new Cell(storage, copy));
		}
	}

	public static boolean fits(MEStorage network, Map<AEItemKey, Long> items, IActionSource source) {
		return fits(cells(network), items, source);
	}

	public static boolean fits(List<Cell> cells, Map<AEItemKey, Long> items, IActionSource source) {
		for (var item : items.entrySet()) {
			long remaining = item.getValue();
			for (var cell : cells) {
				// The live simulation caps what the cell would take now, and the real insert into
				// the copy uses up its space; a list from cells() therefore answers one check
				// only.
				long allowed = cell.live().insert(item.getKey(), remaining, Actionable.SIMULATE, source);
				remaining -= cell.copy().insert(item.getKey(), Math.min(remaining, Math.max(0L, allowed)),
						Actionable.MODULATE, source);
				if (remaining == 0L) {
					break;
				}
			}
			if (remaining != 0L) {
				return false;
			}
		}
		return true;
	}

	public static Map<AEItemKey, Long> deliver(MEStorage network, Map<AEItemKey, Long> items, IActionSource source) {
		var cells = cells(network);
		if (!fits(cells, items, source)) {
			return Map.of();
		}
		var received = new LinkedHashMap<AEItemKey, Long>();
		for (var item : items.entrySet()) {
			long remaining = item.getValue();
			for (var cell : cells) {
				long accepted = cell.live().insert(item.getKey(), remaining, Actionable.MODULATE, source);
				// Clamping keeps a negative or oversized accepted amount from skewing the
				// remainder; the result holds only the items that were actually inserted.
				remaining -= Math.clamp(accepted, 0L, remaining);
				if (remaining == 0L) {
					break;
				}
			}
			if (remaining < item.getValue()) {
				received.put(item.getKey(), item.getValue() - remaining);
			}
		}
		return received;
	}
}
