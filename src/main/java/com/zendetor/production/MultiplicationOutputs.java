/*
 * Spreads a machine's products over a fixed set of output slots and hands whatever does not fit to
 * the owner's multiplication upgrade, keyed as AE item or fluid keys. plan works on copies and
 * leaves its inputs unchanged. deliver applies a plan to a container, and fluid does the same for
 * a single tank.
 */
package com.zendetor.production;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/** Fills output slots, matching stacks first, and retains what does not fit in the multiplication upgrade. */
public final class MultiplicationOutputs {
    private MultiplicationOutputs() {
    }

    public record Plan(List<ItemStack> contents, Map<AEKey, Long> overflow) {
    }

    /**
     * Each product first tops up slots that already hold the same item and components, then fills
     * empty slots, capping each slot at the smaller of 64 and the item's max stack size. Example:
     * a slot holding 60 of a 64-stack item plus 10 produced puts 4 in that slot and 6 in the first
     * empty slot; with no empty slot, those 6 go to overflow.
     */
    public static Plan plan(List<ItemStack> current, List<ItemStack> products) {
        var contents = new ArrayList<ItemStack>();
        current.forEach(stack -> contents.add(stack.copy()));
        var overflow = new LinkedHashMap<AEKey, Long>();
        for (var produced : products) {
            if (produced.isEmpty()) {
                continue;
            }
            var remaining = (long) produced.getCount();
            for (var phase = 0; phase < 2; phase++) {
                for (var slot = 0; slot < contents.size() && remaining > 0; slot++) {
                    var contained = contents.get(slot);
                    if (phase == 0
                            ? !contained.isEmpty() && ItemStack.isSameItemSameComponents(contained, produced)
                            : contained.isEmpty()) {
                        // Math.max keeps room at zero when a slot already holds more than the cap.
                        var room = Math.max(
                                0,
                                Math.min(64, produced.getMaxStackSize()) - contained.getCount());
                        var moved = (int) Math.min(remaining, room);
                        if (moved > 0) {
                            contents.set(slot, produced.copyWithCount(contained.getCount() + moved));
                            remaining -= moved;
                        }
                    }
                }
            }
            if (remaining > 0) {
                // Leftovers of the same item add up across products, and addExact throws on long
                // overflow rather than wrapping.
                overflow.merge(AEItemKey.of(produced), remaining, Math::addExact);
            }
        }
        return new Plan(List.copyOf(contents), Map.copyOf(overflow));
    }

    public static void deliver(Container inventory, int[] slots, List<ItemStack> products) {
        var plan = plan(Arrays.stream(slots).mapToObj(inventory::getItem).toList(), products);
        // This check runs before any slot is written, so a container that is not a host is left
        // unchanged when it throws.
        if (!plan.overflow().isEmpty() && !(inventory instanceof MultiplicationHost)) {
            throw new IllegalStateException("No overflow owner");
        }
        for (var index = 0; index < slots.length; index++) {
            inventory.setItem(slots[index], plan.contents().get(index));
        }
        retain(inventory, plan.overflow());
    }

    public static void retain(Object owner, Map<? extends AEKey, Long> overflow) {
        if (!overflow.isEmpty()) {
            ((MultiplicationHost) owner).multiplicationUpgrade().retain(overflow);
        }
    }

    public static FluidStack fluid(Object owner, FluidStack current, FluidStack produced, int tankCapacity) {
        if (produced.isEmpty()) {
            return current;
        }
        var compatible = current.isEmpty() || FluidStack.isSameFluidSameComponents(current, produced);
        // A different fluid moves nothing, and all of it is retained. Example: capacity 1000,
        // holding 800, producing 500 gives moved 200, overflow 300, and a 1000-unit stack
        // returned.
        var moved = compatible ? Math.min(produced.getAmount(), Math.max(0, tankCapacity - current.getAmount())) : 0;
        var overflow = (long) produced.getAmount() - moved;
        if (overflow > 0) {
            ((MultiplicationHost) owner).multiplicationUpgrade().retain(AEFluidKey.of(produced), overflow);
        }
        return moved == 0 ? current : produced.copyWithAmount(current.getAmount() + moved);
    }
}
