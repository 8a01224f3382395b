/*
 * Measures and plans withdrawals of a data-flow key from a list of input stacks. The key is looked
 * up reflectively once, on first use. When it is unavailable, available returns 0 and planDebit
 * returns null. Two kinds of single-count stack supply it: an item wrapping a GenericStack of the
 * key, and a carrier storage cell holding the key. available only simulates extraction. planDebit
 * works on copies and returns per-index replacement stacks for the caller to apply, or null when
 * the full amount cannot be covered.
 */
package com.zendetor.integration;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class FakeDataFlow {
    public static final ResourceLocation RECIPE = ResourceLocation.parse("ae2mm:fake/data_corrosion_liquid");
    public static final ResourceLocation CORROSION_FLUID = ResourceLocation.parse("data_energistics:data_corrosion_liquid");

    private static final String MOD = "data_energistics";
    /**
     * Its registration is checked before the key class is looked up.
     */
    private static final ResourceLocation METEORITE = ResourceLocation.fromNamespaceAndPath(MOD, "data_meteorite_2");
    /**
     * Empty action source used for every cell extraction here.
     */
    private static final IActionSource SOURCE = IActionSource.empty();

    private FakeDataFlow() {
    }

    /**
     * May return null. Both available and planDebit check for that before touching any stack.
     */
    public static AEKey key() {
        return Key.VALUE;
    }

    /**
     * The holder defers the lookup until the first key() call and keeps the result, including
     * null, for later calls.
     */
    private static final class Key {
        private static final AEKey VALUE = resolve();

        private static AEKey resolve() {
            if (!BuiltInRegistries.ITEM.containsKey(METEORITE)) return null;
            try {
                // Reflective or linkage failures are caught below and leave the key null.
                return (AEKey) Class.forName(
                        "com.fish_dan_.data_energistics.integration.ae.ae2.key.DataFlowKey").getMethod("of")
                        .invoke(null);
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                return null;
            }
        }
    }

    public static boolean isCarrier(ItemStack stack) {
        if (stack.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // A carrier is identified only by the data_energistics namespace and the portable cell
        // path prefix.
        return id.getNamespace().equals(MOD) && id.getPath().startsWith("portable_digital_storage_cell_");
    }

    public static GenericStack wrappedData(ItemStack stack) {
        GenericStack wrapped = GenericStack.unwrapItemStack(stack);
        // Returns null for non-wrapped stacks, non-positive amounts, or a different key.
        return wrapped == null || wrapped.amount() <= 0L || !wrapped.what().equals(key()) ? null : wrapped;
    }

    /**
     * Each stack adds at most the room left under limit, so the sum never passes it. With a limit
     * of 100 and wrapped stacks of 60 and 70, the second adds 40 and the method returns 100 early.
     */
    public static long available(List<ItemStack> inputs, long limit) {
        AEKey key = key();
        if (key == null) return 0L;
        long available = 0L;
        for (ItemStack stack : inputs) {
            if (stack.getCount() != 1) continue;
            GenericStack wrapped = wrappedData(stack);
            if (wrapped != null) {
                available += Math.min(limit - available, wrapped.amount());
                if (available == limit) return available;
                continue;
            }
            if (!isCarrier(stack)) continue;
            // Extraction is simulated against a copy, so the input stack is left as it was.
            Object inventory = StorageCells.getCellInventory(stack.copy(), null);
            if (!(inventory instanceof StorageCell cell)) continue;
            // The clamp keeps each cell's contribution within 0 and the remaining room.
            available += Math.clamp(cell.extract(key, limit - available, Actionable.SIMULATE, SOURCE),
                    0L, limit - available);
            if (available == limit) return available;
        }
        return available;
    }

    /**
     * Takes from stacks greedily in index order. Drained wrapped stacks map to EMPTY, and partly
     * used ones map to a smaller wrapped stack. For an amount of 50 over wrapped stacks of 30 and
     * 40, index 0 maps to EMPTY and index 1 to a wrapped 20. An amount of 0 returns an empty map.
     */
    public static Map<Integer, ItemStack> planDebit(List<ItemStack> inputs, long amount) {
        Map<Integer, ItemStack> changes = new LinkedHashMap<>();
        AEKey key = key();
        if (key == null) return null;
        for (int i = 0; i < inputs.size() && amount > 0L; i++) {
            ItemStack stack = inputs.get(i);
            if (stack.getCount() != 1) continue;
            GenericStack wrapped = wrappedData(stack);
            if (wrapped != null) {
                long taken = Math.min(wrapped.amount(), amount);
                changes.put(i, taken == wrapped.amount() ? ItemStack.EMPTY
                        : GenericStack.wrapInItemStack(new GenericStack(key, wrapped.amount() - taken)));
                amount -= taken;
            } else if (isCarrier(stack)) {
                // The real extraction is made on this copy and persisted into it, so the list
                // itself is unchanged until the caller applies the map.
                ItemStack copy = stack.copy();
                Object inventory = StorageCells.getCellInventory(copy, null);
                if (!(inventory instanceof StorageCell cell)) continue;
                long taken = Math.clamp(cell.extract(key, amount, Actionable.MODULATE, SOURCE), 0L, amount);
                // Cells that yield nothing get no entry.
                if (taken != 0L) {
                    cell.persist();
                    changes.put(i, copy);
                    amount -= taken;
                }
            }
        }
        // A shortfall throws the partial plan away.
        return amount == 0L ? changes : null;
    }

}
