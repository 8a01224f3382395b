package com.zendetor.factory;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.core.definitions.AEItems;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/// Shared arithmetic and compact persistence for batch ingredient amounts.
public final class FactoryAmounts {

    private FactoryAmounts() {
    }

    /// A fresh map with every amount multiplied by [copies].
    ///
    /// Non-positive multipliers and arithmetic overflow are rejected instead of
    /// clamping.
    public static Map<AEKey, Long> multiply(Map<AEKey, Long> amounts, long copies) {
        if (copies < 1L) {
            throw new IllegalArgumentException("Non-positive copies");
        }
        Map<AEKey, Long> result = new LinkedHashMap<>();
        // multiplyExact throws ArithmeticException on overflow rather than wrapping. For example,
        // {iron: 3} times 4 gives {iron: 12}, keeping the input's iteration order.
        amounts.forEach((key, amount) -> result.put(key, Math.multiplyExact(amount, copies)));
        return result;
    }

    /// Collapses a recipe inventory into one exact per-key amount.
    ///
    /// Null stacks are skipped; non-positive amounts are rejected.
    public static Map<AEKey, Long> of(List<GenericStack> stacks) {
        Map<AEKey, Long> result = new LinkedHashMap<>();
        for (GenericStack stack : stacks) {
            if (stack == null) {
                continue;
            }
            if (stack.amount() <= 0L) {
                throw new IllegalArgumentException("Non-positive recipe amount");
            }
            // Repeated keys are summed, so stacks of 2 and 3 iron become one entry of 5. An
            // overflowing sum throws instead of wrapping.
            result.merge(stack.what(), stack.amount(), Math::addExact);
        }
        return result;
    }

    /// Aggregates every key Applied Energistics actually delivered.
    public static Map<AEKey, Long> of(KeyCounter[] inputs) {
        Map<AEKey, Long> result = new LinkedHashMap<>();
        for (KeyCounter counter : inputs) {
            for (Object2LongMap.Entry<AEKey> entry : counter) {
                // Zero counts are rejected as well, not silently dropped.
                if (entry.getLongValue() <= 0L) {
                    throw new IllegalArgumentException("Non-positive delivered amount");
                }
                result.merge(entry.getKey(), entry.getLongValue(), Math::addExact);
            }
        }
        return result;
    }

    /// Writes positive amounts in deterministic list order.
    public static ListTag save(Map<? extends AEKey, Long> amounts, HolderLookup.Provider registries) {
        ListTag result = new ListTag();
        amounts.forEach((key, amount) -> {
            // Zero and negative amounts are dropped here, so a list written by this method never
            // trips load's positivity check.
            if (amount > 0L) {
                CompoundTag entry = new CompoundTag();
                entry.put("Key", key.toTagGeneric(registries));
                entry.putLong("Amount", amount);
                result.add(entry);
            }
        });
        return result;
    }

    /// Restores [save]'s format, rejecting damaged or non-positive entries.
    ///
    /// Returns `null` as soon as any entry is damaged, non-positive or refers
    /// to missing content.
    public static Map<AEKey, Long> load(ListTag list, HolderLookup.Provider registries) {
        // An empty list yields an empty map, not null.
        Map<AEKey, Long> result = new LinkedHashMap<>();
        try {
            for (Tag value : list) {
                // A non-compound entry throws ClassCastException, which the catch below turns into
                // null.
                CompoundTag entry = (CompoundTag) value;
                AEKey key = AEKey.fromTagGeneric(registries, entry.getCompound("Key"));
                long amount = entry.getLong("Amount");
                if (key == null || amount <= 0L
                        || key instanceof AEItemKey item && item.is(AEItems.MISSING_CONTENT)) {
                    return null;
                }
                // Duplicate keys in the list are summed. Overflow throws and is caught as damage.
                result.merge(key, amount, Math::addExact);
            }
            return result;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
