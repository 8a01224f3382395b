/*
 * Decides whether an item is an AE2 storage cell that can hold the FE key. It always answers false
 * while the appflux mod is not loaded.
 */
package com.zendetor.power;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;

import com.zendetor.integration.FactoryFluxEnergy;

import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

public final class HiddenPowerCell {
    private HiddenPowerCell() {
    }

    public static AEKey key() {
        return FactoryFluxEnergy.feKey();
    }

    public static boolean accepts(ItemStack stack) {
        if (stack.isEmpty() || ModList.get() == null || !ModList.get().isLoaded("appflux"))
            return false;
        // Probes a single-item copy so the stack's own count does not matter. A null result means
        // no cell handler recognises the item.
        StorageCell cell = StorageCells.getCellInventory(stack.copyWithCount(1), null);
        if (cell == null) {
            return false;
        }
        var source = IActionSource.empty();
        // Success in either direction is enough, so a cell that already holds FE passes even if it
        // cannot take more.
        if (cell.extract(key(), 1, Actionable.SIMULATE, source) > 0
                || cell.insert(key(), 1, Actionable.SIMULATE, source) > 0) {
            return true;
        }
        // A full cell accepts nothing, so test a fresh cell of the same item
        StorageCell empty = StorageCells.getCellInventory(new ItemStack(stack.getItem()), null);
        return empty != null && empty.insert(key(), 1, Actionable.SIMULATE, source) > 0;
    }
}
