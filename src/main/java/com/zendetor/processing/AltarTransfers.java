/*
 * Moves as much of a stack as possible into a list of slots in two passes: the first tops up slots
 * that already hold the same item and components, the second fills empty slots. The source stack
 * is shrunk in place, and the result reports whether any items moved.
 */
package com.zendetor.processing;

import java.util.List;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class AltarTransfers {
    private AltarTransfers() {
    }

    public static boolean move(ItemStack source, List<Slot> targets) {
        int original = source.getCount();
        for (int pass = 0; pass < 2; pass++) {
            for (Slot slot : targets) {
                if (source.isEmpty()) {
                    return true;
                }
                // Inactive slots, and slots that refuse the item, are skipped in both passes.
                if (!slot.isActive() || !slot.mayPlace(source)) {
                    continue;
                }
                ItemStack existing = slot.getItem();
                if (pass == 0 && !existing.isEmpty() && ItemStack.isSameItemSameComponents(source, existing)) {
                    // Math.max(0, ...) keeps the amount from going negative when a slot already
                    // holds more than its limit.
                    int amount = Math.max(0, Math.min(source.getCount(),
                            slot.getMaxStackSize(source) - existing.getCount()));
                    existing.grow(amount);
                    source.shrink(amount);
                    slot.setChanged();
                } else if (pass == 1 && existing.isEmpty()) {
                    // split takes the placed items out of source, so the loop sees the reduced
                    // count.
                    slot.setByPlayer(source.split(Math.min(source.getCount(), slot.getMaxStackSize(source))));
                }
            }
        }
        return source.getCount() < original;
    }
}
