// Stand-in for AE2's StorageCells: the registry of cell handlers that turn cell items into storages.
package appeng.api.storage;

import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.StorageCell;
import appeng.me.cells.BasicCellHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.item.ItemStack;

public final class StorageCells {
    private static final List<ICellHandler> HANDLERS = new CopyOnWriteArrayList<>(List.of(BasicCellHandler.INSTANCE));

    private StorageCells() {
    }

    public static void addCellHandler(ICellHandler handler) {
        // Registering the same handler a second time is silently skipped here, whereas AE2 rejects
        // it with an IllegalArgumentException.
        if (!HANDLERS.contains(handler)) HANDLERS.add(handler);
    }

    public static ICellHandler getHandler(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        for (ICellHandler handler : HANDLERS) {
            if (handler.isCell(stack)) return handler;
        }
        return null;
    }

    /** The storage of a cell item, writing back into the stack; null when no handler knows the item. */
    public static StorageCell getCellInventory(ItemStack stack, ISaveProvider host) {
        ICellHandler handler = getHandler(stack);
        return handler == null ? null : handler.getCellInventory(stack, host);
    }
}
