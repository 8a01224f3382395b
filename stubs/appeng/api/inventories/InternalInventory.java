// Stand-in for AE2's InternalInventory: a machine's item slots with AE2's insert/extract rules and views.
package appeng.api.inventories;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface InternalInventory extends Iterable<ItemStack> {
    static InternalInventory empty() {
        return EmptyInventory.INSTANCE;
    }

    int size();

    default int getSlotLimit(int slot) {
        return 64;
    }

    ItemStack getStackInSlot(int slot);

    /** Puts the stack in the slot without checks. */
    void setItemDirect(int slot, ItemStack stack);

    default boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    /** Called after a slot changed through insert/extract. */
    default void sendChangeNotification(int slot) {
    }

    default boolean isEmpty() {
        for (int i = 0; i < size(); i++) {
            if (!getStackInSlot(i).isEmpty()) return false;
        }
        return true;
    }

    /** Returns what did not fit. */
    default ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
        ItemStack current = getStackInSlot(slot);
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        if (!current.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(current, stack)) return stack;
            limit -= current.getCount();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.getCount());
        if (!simulate) {
            setItemDirect(slot, current.isEmpty() ? stack.copyWithCount(moved)
                    : current.copyWithCount(current.getCount() + moved));
            sendChangeNotification(slot);
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    /** Returns what was (or would be) taken. */
    default ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack current = getStackInSlot(slot);
        if (amount <= 0 || current.isEmpty()) return ItemStack.EMPTY;
        int taken = Math.min(amount, current.getCount());
        if (!simulate) {
            setItemDirect(slot, taken == current.getCount() ? ItemStack.EMPTY
                    : current.copyWithCount(current.getCount() - taken));
            sendChangeNotification(slot);
        }
        return current.copyWithCount(taken);
    }

    /** Inserts into the slots in order; returns what did not fit. */
    default ItemStack addItems(ItemStack stack) {
        return addItems(stack, false);
    }

    default ItemStack addItems(ItemStack stack, boolean simulate) {
        ItemStack left = stack.copy();
        for (int i = 0; i < size() && !left.isEmpty(); i++) {
            if (!getStackInSlot(i).isEmpty()) left = insertItem(i, left, simulate);
        }
        for (int i = 0; i < size() && !left.isEmpty(); i++) {
            left = insertItem(i, left, simulate);
        }
        return left;
    }

    default void clear() {
        for (int i = 0; i < size(); i++) setItemDirect(i, ItemStack.EMPTY);
    }

    @Override
    default Iterator<ItemStack> iterator() {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            if (!getStackInSlot(i).isEmpty()) stacks.add(getStackInSlot(i));
        }
        return stacks.iterator();
    }
}
