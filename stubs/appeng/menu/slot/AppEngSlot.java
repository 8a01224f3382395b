// Stand-in for AE2's AppEngSlot: a menu slot over one slot of an AE2 internal inventory.
package appeng.menu.slot;

import appeng.api.inventories.InternalInventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class AppEngSlot extends Slot {
    private final InternalInventory inventory;
    private final int invSlot;

    public AppEngSlot(InternalInventory inventory, int invSlot) {
        super(new InventoryContainer(inventory), invSlot, 0, 0);
        this.inventory = inventory;
        this.invSlot = invSlot;
    }

    public InternalInventory getInventory() {
        return inventory;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return inventory.isItemValid(invSlot, stack);
    }

    @Override
    public int getMaxStackSize() {
        return inventory.getSlotLimit(invSlot);
    }

    /** The internal inventory seen as a Container: removals go through its extract rules. */
    private record InventoryContainer(InternalInventory inventory) implements Container {
        @Override
        public int getContainerSize() {
            return inventory.size();
        }

        @Override
        public boolean isEmpty() {
            return inventory.isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            return inventory.getStackInSlot(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            return inventory.extractItem(slot, amount, false);
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack stack = inventory.getStackInSlot(slot);
            inventory.setItemDirect(slot, ItemStack.EMPTY);
            return stack;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            inventory.setItemDirect(slot, stack);
        }

        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public void clearContent() {
            inventory.clear();
        }
    }
}
