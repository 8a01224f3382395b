/*
 * Pushes a finished altar product from container slot 3 into neighbouring item handlers on each
 * output side enabled in the mask, trying sides in InfusionOutputSide.values() order and turning
 * each into a world direction relative to front.
 */
package com.zendetor.automation;

import com.zendetor.InfusionOutputSide;

import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class AltarAutoExport {
    private AltarAutoExport() {
    }

    /**
     * Does nothing until the craft is completed or when no side bit is set; a side whose neighbour
     * has no handler gets null from adjacent and is skipped.
     */
    public static void tick(Container inventory, boolean completed, int mask, Direction front,
            Function<Direction, IItemHandler> adjacent) {
        if (!completed || mask == 0)
            return;

        for (var side : InfusionOutputSide.values()) {
            // Slot 3 is re-read for each side, so a partial insert on one side leaves the rest for
            // the next, and the loop stops once the slot is empty.
            var stack = inventory.getItem(3);
            if (stack.isEmpty())
                return;
            if ((mask & side.mask()) == 0)
                continue;

            var handler = adjacent.apply(side.worldDirection(front));
            if (handler == null)
                continue;

            var remainder = BulkItemExport.insert(handler, stack);
            if (remainder.getCount() < stack.getCount())
                inventory.setItem(3, remainder);
        }
    }
}
