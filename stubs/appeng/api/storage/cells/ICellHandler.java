// Stand-in for AE2's ICellHandler: recognises cell items and opens their storage.
package appeng.api.storage.cells;

import appeng.api.storage.ISaveProvider;

import net.minecraft.world.item.ItemStack;

public interface ICellHandler {
    boolean isCell(ItemStack stack);

    StorageCell getCellInventory(ItemStack stack, ISaveProvider host);
}
