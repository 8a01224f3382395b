/*
 * Extends AE2's internal inventory so that the output slot is bounded by a live capacity instead
 * of the item's stack size, both for the slot limit and for insertion. The input slot keeps all
 * the base rules.
 */
package com.zendetor.inscriber;

import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;
import appeng.util.inv.filter.IAEItemFilter;

import java.util.function.IntSupplier;

import net.minecraft.world.item.ItemStack;

/**
 * The inscriber's side inventory: slot 0 is the middle input, slot 1 the output. The output slot
 * holds up to the machine's output capacity, past the item's own max stack size.
 */
public final class InscriberSideInventory extends AppEngInternalInventory {
    /**
     * The output slot index; any other index is treated as a normal slot.
     */
    private static final int OUTPUT = 1;
    private final IntSupplier capacity;

    public InscriberSideInventory(InternalInventoryHost host, int size, int limit, IAEItemFilter filter,
                                  IntSupplier capacity) {
        super(host, size, limit, filter);
        this.capacity = capacity;
    }

    /**
     * The capacity is read on every call, so it follows the machine's current output capacity.
     */
    @Override
    public int getSlotLimit(int slot) {
        return slot == OUTPUT ? capacity.getAsInt() : super.getSlotLimit(slot);
    }

    /**
     * The output slot takes matching items up to the capacity and returns the rest; the input slot
     * keeps the ordinary rules. For example, capacity 512 with 500 present takes 12 of 64.
     */
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (slot != OUTPUT) return super.insertItem(slot, stack, simulate);
        // Empty stacks and stacks the filter rejects come back unchanged as the whole remainder.
        if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
        var current = getStackInSlot(slot);
        // A different item already in the slot takes nothing.
        if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) return stack;
        var moved = Math.min(stack.getCount(), getSlotLimit(slot) - current.getCount());
        // This also catches a limit that has fallen below the stored count: capacity 256 with 300
        // held gives −44, and the stack returns untouched.
        if (moved <= 0) return stack;
        if (!simulate) {
            // The slot is written directly with the summed count, and the host is then notified
            // explicitly.
            setItemDirect(slot, stack.copyWithCount(current.getCount() + moved));
            sendChangeNotification(slot);
        }
        // The remainder is a copy: in the 500-of-512 case, 52 of the 64 come back, and the
        // caller's stack is not changed.
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }
}
