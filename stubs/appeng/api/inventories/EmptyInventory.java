// Stand-in for AE2's EmptyInventory: an inventory with no slots.
package appeng.api.inventories;

import net.minecraft.world.item.ItemStack;

final class EmptyInventory implements InternalInventory {
    static final EmptyInventory INSTANCE = new EmptyInventory();

    @Override
    public int size() {
        return 0;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        throw new IndexOutOfBoundsException(slot);
    }
}
