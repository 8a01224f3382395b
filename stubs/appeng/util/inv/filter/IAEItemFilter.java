// Stand-in for AE2's IAEItemFilter: decides which items may go into or out of an inventory slot.
package appeng.util.inv.filter;

import appeng.api.inventories.InternalInventory;

import net.minecraft.world.item.ItemStack;

public interface IAEItemFilter {
    default boolean allowExtract(InternalInventory inv, int slot, int amount) {
        return true;
    }

    default boolean allowInsert(InternalInventory inv, int slot, ItemStack stack) {
        return true;
    }
}
