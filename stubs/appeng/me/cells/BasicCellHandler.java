// Stand-in for AE2's BasicCellHandler: the cell handler for items that are basic cells.
package appeng.me.cells;

import appeng.api.storage.ISaveProvider;
import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.StorageCell;

import net.minecraft.world.item.ItemStack;

public final class BasicCellHandler implements ICellHandler {
    public static final BasicCellHandler INSTANCE = new BasicCellHandler();

    private BasicCellHandler() {
    }

    @Override
    public boolean isCell(ItemStack stack) {
        return BasicCellInventory.isCell(stack);
    }

    @Override
    public StorageCell getCellInventory(ItemStack stack, ISaveProvider host) {
        return BasicCellInventory.createInventory(stack, host);
    }
}
