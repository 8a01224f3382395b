/*
 * Scales one inscriber craft into a batch over slots 0 and 1 (top and bottom, checked only for
 * press recipes), slot 2 (middle) and slot 3 (output). size works out how many copies the inputs
 * allow and how many a simulated insert into slot 3 accepts. insert and insertMultiplied both
 * place the scaled result and then remove batch − 1 more from each input, and insertMultiplied
 * passes any overflow to the multiplication upgrade.
 */
package com.zendetor.inscriber;

import appeng.api.inventories.InternalInventory;
import appeng.api.stacks.AEItemKey;
import appeng.recipes.handlers.InscriberProcessType;
import appeng.recipes.handlers.InscriberRecipe;

import com.zendetor.ParallelInscriberBlockEntity;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.function.Function;

import net.minecraft.world.item.ItemStack;

public final class InscriberBatch {
    private InscriberBatch() {}

    public static int size(InternalInventory inv, InscriberRecipe recipe, ItemStack result, int limit) {
        if (recipe == null || result.isEmpty()) return 0;
        // Empty top or bottom slots are skipped, so an absent optional press input does not cut
        // the batch to zero.
        var batch = Math.min(limit, inv.getStackInSlot(2).getCount());
        if (recipe.getProcessType() == InscriberProcessType.PRESS)
            for (var i = 0; i < 2; i++) {
                var ingredient = inv.getStackInSlot(i);
                if (!ingredient.isEmpty()) batch = Math.min(batch, ingredient.getCount());
            }
        var unit = result.getCount();
        // Only whole results count. With unit 2, batch 5 and a slot limit of 64, batch stays 5.
        // The simulated insert below can still trim it: if 10 are offered and 1 is left over, (10
        // − 1) / 2 = 4.
        batch = Math.min(batch, inv.getSlotLimit(3) / unit);
        if (batch <= 0) return 0;
        var amount = batch * unit;
        var remainder = inv.insertItem(3, result.copyWithCount(amount), true).getCount();
        return (amount - remainder) / unit;
    }

    public static ItemStack insert(
            InternalInventory inv,
            InscriberRecipe recipe,
            ItemStack result,
            int limit,
            Function<ItemStack, ItemStack> originalInsertion) {
        var batch = size(inv, recipe, result, limit);
        if (batch == 0) return result;
        var remainder = originalInsertion.apply(result.copyWithCount(result.getCount() * batch));
        // Inputs are removed only after the whole stack was accepted. A partial insert leaves them
        // as they were and returns the leftover.
        if (remainder.isEmpty() && batch > 1) {
            var extra = batch - 1;
            if (recipe.getProcessType() == InscriberProcessType.PRESS) {
                inv.extractItem(0, extra, false);
                inv.extractItem(1, extra, false);
            }
            inv.extractItem(2, extra, false);
        }
        return remainder;
    }

    public static ItemStack insertMultiplied(
            ParallelInscriberBlockEntity machine,
            InscriberRecipe recipe,
            ItemStack unit,
            boolean simulate) {
        var inv = machine.getInternalInventory();
        // Returning the unit unchanged refuses the craft while the upgrade holds a pending amount.
        if (recipe == null || unit.isEmpty() || machine.multiplicationUpgrade().hasPending()) return unit;
        var copies = Math.min(machine.parallelLimit(), inv.getStackInSlot(2).getCount());
        if (recipe.getProcessType() == InscriberProcessType.PRESS)
            for (var i = 0; i < 2; i++) {
                var input = inv.getStackInSlot(i);
                if (!input.isEmpty()) copies = Math.min(copies, input.getCount());
            }
        if (copies < 1) return unit;
        if (simulate) return ItemStack.EMPTY;
        var produced = MultiplicationUpgrade.amount(machine, unit.getCount(), copies);
        var present = inv.getStackInSlot(3);
        // If the output already holds a different item, nothing is placed locally. Otherwise slot
        // 3 is filled up to outputCapacity, and the upgrade retains everything past that.
        var local = !present.isEmpty() && !ItemStack.isSameItemSameComponents(present, unit)
                ? 0
                : (int) Math.min(produced, Math.max(0, machine.outputCapacity() - present.getCount()));
        if (local > 0) inv.setItemDirect(3, unit.copyWithCount(present.getCount() + local));
        if (produced > local)
            machine.multiplicationUpgrade().retain(AEItemKey.of(unit), produced - local);
        var extra = copies - 1;
        if (extra > 0) {
            if (recipe.getProcessType() == InscriberProcessType.PRESS) {
                inv.extractItem(0, extra, false);
                inv.extractItem(1, extra, false);
            }
            inv.extractItem(2, extra, false);
        }
        return ItemStack.EMPTY;
    }
}
