/*
 * Spreads a product into an item handler in two passes, first topping up slots already holding the
 * same item and components, then filling empty slots, and returns a copy holding the count that
 * did not fit.
 */
package com.zendetor.automation;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class BulkItemExport {
    private BulkItemExport() {
    }

    public static ItemStack insert(IItemHandler target, ItemStack product) {
        var remaining = product.getCount();
        var stackLimit = product.getMaxStackSize();
        var slots = target.getSlots();

        for (var pass = 0; pass < 2 && remaining > 0; pass++) {
            for (var slot = 0; slot < slots && remaining > 0; slot++) {
                var existing = target.getStackInSlot(slot);
                var eligible = pass == 0 ? ItemStack.isSameItemSameComponents(existing, product)
                        : existing.isEmpty();
                if (!eligible)
                    continue;

                // Keeps offering up to one max stack to the same slot until it takes nothing, so
                // slots with limits above a stack size can absorb more. Example: 100 items, max
                // 64, a matching slot holding 60 of 64: the first attempt inserts 4, the second
                // inserts 0 and moves on.
                while (remaining > 0) {
                    var attempted = Math.min(remaining, stackLimit);
                    var rejected = target.insertItem(slot, product.copyWithCount(attempted), false);
                    // Clamp keeps inserted within 0 to attempted even if the handler returns a
                    // larger remainder than it was offered.
                    var inserted = Math.clamp(attempted - rejected.getCount(), 0, attempted);
                    if (inserted == 0)
                        break;
                    remaining -= inserted;
                }
            }
        }
        return product.copyWithCount(remaining);
    }
}
