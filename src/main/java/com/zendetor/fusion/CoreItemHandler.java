/*
 * Exposes a fusion core as 17 item-handler slots. Automation may insert materials and catalysts,
 * but may only extract from slot 0 while it holds a finished result. Each real insertion asks the
 * core to rearrange its inputs automatically.
 */
package com.zendetor.fusion;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** Slot 0 maps to core slot 17 (catalyst, or the result once finished); slots 1-16 map to core slots 0-15. */
public final class CoreItemHandler implements IItemHandler {
    private final CoreInventory core;

    public CoreItemHandler(CoreInventory core) { this.core = core; }

    private int storage(int slot) {
        // Every public method resolves the slot here first, so an out-of-range index throws before
        // any other check.
        if (slot < 0 || slot >= 17) throw new IndexOutOfBoundsException(slot);
        return slot == 0 ? 17 : slot - 1;
    }

    @Override public int getSlots() { return 17; }
    @Override public ItemStack getStackInSlot(int slot) { return core.getItem(storage(slot)); }
    @Override public int getSlotLimit(int slot) { storage(slot); return 64 * core.parallelLimit(); }

    @Override public boolean isItemValid(int slot, ItemStack stack) {
        int target = storage(slot);
        // A zero parallel limit blocks all insertion.
        if (stack.isEmpty() || core.parallelLimit() == 0) return false;
        if (slot == 0) return !core.isResult() && CoreRecipes.catalystLimit(core.getLevel(), stack) > 0;
        // A catalyst only goes into a material slot once slot 17 already holds one, so the first
        // catalyst lands in slot 0.
        boolean primary = !core.getItem(17).isEmpty() || CoreRecipes.catalystLimit(core.getLevel(), stack) <= 0;
        return primary && target < core.unlockedSlots()
                && (CoreRecipes.material(core.getLevel(), stack) || !core.isResult() && CoreRecipes.catalystLimit(core.getLevel(), stack) > 0);
    }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        int target = storage(slot);
        if (!isItemValid(slot, stack) || !core.canPlaceItem(target, stack)) return stack;
        var current = core.getItem(target);
        if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) return stack;
        // Example: a slot limit of 128 with 100 held and 64 offered moves 28 and returns 36.
        int moved = Math.max(0, Math.min(stack.getCount(), core.slotLimit(target, stack) - current.getCount()));
        if (moved > 0 && !simulate) {
            core.setItem(target, stack.copyWithCount(current.getCount() + moved));
            // The rearrangement runs only when something was actually inserted, not on simulation.
            core.arrangeAutomaticInputs();
        }
        return stack.copyWithCount(stack.getCount() - moved);
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int target = storage(slot);
        if (slot != 0 || !core.isResult() || amount <= 0) return ItemStack.EMPTY;
        var output = core.getItem(target);
        // Each call moves at most one stack's worth, even when the result slot holds more.
        int moved = Math.min(amount, Math.min(output.getCount(), output.getMaxStackSize()));
        if (moved <= 0) return ItemStack.EMPTY;
        var extracted = output.copyWithCount(moved);
        if (!simulate) core.setItem(target, output.copyWithCount(output.getCount() - moved));
        return extracted;
    }
}
