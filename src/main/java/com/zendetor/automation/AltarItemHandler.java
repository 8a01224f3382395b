/*
 * Exposes the altar container as a ten-slot item handler: handler slots 0 to 8 map to container
 * slots through AltarInputs.slot and handler slot 9 maps to the output in container slot 3. Only
 * slots below AltarInputs.COUNT accept insertion and only slot 9 allows extraction, and every
 * write goes back to the container through setItem.
 */
package com.zendetor.automation;

import com.zendetor.processing.AltarInputs;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class AltarItemHandler implements IItemHandler {
    private final Container inventory;

    public AltarItemHandler(Container inventory) {
        this.inventory = inventory;
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to 9; every handler method calls it first, so a
     * bad index fails before any other check.
     */
    private int storageSlot(int slot) {
        if (slot < 0 || slot >= getSlots())
            throw new IndexOutOfBoundsException(slot);
        return slot == 9 ? 3 : AltarInputs.slot(slot);
    }

    @Override
    public int getSlots() {
        return 10;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inventory.getItem(storageSlot(slot));
    }

    @Override
    public int getSlotLimit(int slot) {
        // Called only for its range check.
        storageSlot(slot);
        return inventory.getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        var inventorySlot = storageSlot(slot);
        // Empty stacks and the output slot are never valid, and the container's own canPlaceItem
        // rule still applies.
        return slot < AltarInputs.COUNT && !stack.isEmpty() && inventory.canPlaceItem(inventorySlot, stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        var inventorySlot = storageSlot(slot);
        if (!isItemValid(slot, stack))
            return stack;

        var current = inventory.getItem(inventorySlot);
        if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack))
            return stack;

        // Example: 60 of the same item in place, limit 64 and 10 offered gives inserted = 4 and a
        // returned remainder of 6; a different item in the slot returns the stack unchanged.
        var limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        var inserted = Math.max(0, Math.min(stack.getCount(), limit - current.getCount()));
        if (inserted == 0)
            return stack;

        if (!simulate)
            inventory.setItem(inventorySlot, stack.copyWithCount(current.getCount() + inserted));
        return stack.copyWithCount(stack.getCount() - inserted);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        var inventorySlot = storageSlot(slot);
        if (slot != 9 || amount <= 0)
            return ItemStack.EMPTY;

        var output = inventory.getItem(inventorySlot);
        if (output.isEmpty())
            return ItemStack.EMPTY;

        // Extraction is capped by the request, the count present and the item's max stack size;
        // e.g. 10 present and 64 asked removes all 10 and leaves a count of 0.
        var extracted = Math.min(amount, Math.min(output.getCount(), output.getMaxStackSize()));
        var result = output.copyWithCount(extracted);
        if (!simulate)
            inventory.setItem(inventorySlot, output.copyWithCount(output.getCount() - extracted));
        return result;
    }

}
