// Stand-in for AE2's CombinedInternalInventory: several inventories seen as one run of slots.
package appeng.util.inv;

import appeng.api.inventories.BaseInternalInventory;
import appeng.api.inventories.InternalInventory;

import net.minecraft.world.item.ItemStack;

public class CombinedInternalInventory extends BaseInternalInventory {
    private final InternalInventory[] inventories;

    public CombinedInternalInventory(InternalInventory... inventories) {
        this.inventories = inventories.clone();
    }

    private InternalInventory owner(int[] slot) {
        for (InternalInventory inventory : inventories) {
            if (slot[0] < inventory.size()) return inventory;
            slot[0] -= inventory.size();
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int size() {
        int size = 0;
        for (InternalInventory inventory : inventories) size += inventory.size();
        return size;
    }

    @Override
    public int getSlotLimit(int slot) {
        int[] local = { slot };
        return owner(local).getSlotLimit(local[0]);
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        int[] local = { slot };
        return owner(local).getStackInSlot(local[0]);
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        int[] local = { slot };
        owner(local).setItemDirect(local[0], stack);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int[] local = { slot };
        return owner(local).isItemValid(local[0], stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        int[] local = { slot };
        return owner(local).insertItem(local[0], stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int[] local = { slot };
        return owner(local).extractItem(local[0], amount, simulate);
    }

    @Override
    public void sendChangeNotification(int slot) {
        int[] local = { slot };
        owner(local).sendChangeNotification(local[0]);
    }
}
