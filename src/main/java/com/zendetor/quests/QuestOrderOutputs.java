/*
 * Estimates how many units of each item a crafting plan will produce, with each item's total
 * bounded by a caller-supplied cap. read walks every pattern with a positive run count and adds
 * its item outputs multiplied by that count. It then merges the plan's final output by taking the
 * larger amount instead of adding. One pattern class, matched by its exact name, is expanded
 * through a reflectively found method into member patterns with their own firing counts. Any other
 * class, or a failed or empty expansion, uses the pattern's own outputs. Outputs that are not
 * items are skipped.
 */
package com.zendetor.quests;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.ToLongFunction;

final class QuestOrderOutputs {
    private static final String LOOP = "com.moakiee.ae2lt.logic.tianshu.loop.Ae2ClosedLoopPatternDetails";
    /**
     * Looks the expansion method up once per pattern class and caches the outcome. Other classes,
     * a missing method and linkage failures all become an empty Optional, so later calls skip
     * reflection.
     */
    private static final ClassValue<Optional<Method>> EXPAND = new ClassValue<>() {
        @Override
        protected Optional<Method> computeValue(Class<?> type) {
            if (!type.getName().equals(LOOP)) {
                return Optional.empty();
            }
            try {
                return Optional.of(type.getMethod("expandPatternFirings", long.class));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return Optional.empty();
            }
        }
    };

    private QuestOrderOutputs() {
    }

    static Map<AEItemKey, Long> read(ICraftingPlan plan, ToLongFunction<AEItemKey> limit) {
        var counts = new HashMap<AEItemKey, Long>();
        for (var entry : plan.patternTimes().entrySet()) {
            if (entry.getValue() != null && entry.getValue() > 0L) {
                collect(counts, entry.getKey(), entry.getValue(), limit);
            }
        }
        // Max rather than addition keeps the final item from being counted twice: patterns
        // producing 8 plus a final output of 4 leaves 8.
        contribute(counts, plan.finalOutput(), 1L, limit, false);
        return counts;
    }

    private static void collect(Map<AEItemKey, Long> counts, IPatternDetails pattern, long times,
                                ToLongFunction<AEItemKey> limit) {
        var expander = EXPAND.get(pattern.getClass()).orElse(null);
        if (expander != null) {
            try {
                // Only a non-empty map replaces the pattern's outputs. Entries whose key is not a
                // pattern, or whose value is not a positive Long, are skipped, and the method
                // still returns even if every entry was skipped.
                if (expander.invoke(pattern, times) instanceof Map<?, ?> children && !children.isEmpty()) {
                    for (var child : children.entrySet()) {
                        if (child.getKey() instanceof IPatternDetails member
                                && child.getValue() instanceof Long firings && firings > 0L) {
                            for (var result : member.getOutputs()) {
                                contribute(counts, result, firings, limit, true);
                            }
                        }
                    }
                    return;
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Fall back to the pattern's own outputs below.
            }
        }
        for (var result : pattern.getOutputs()) {
            contribute(counts, result, times, limit, true);
        }
    }

    private static void contribute(Map<AEItemKey, Long> counts, GenericStack stack, long times,
                                   ToLongFunction<AEItemKey> limit, boolean add) {
        if (stack == null || !(stack.what() instanceof AEItemKey item) || stack.amount() <= 0L) {
            return;
        }
        // The cap is read per contribution, and one of zero or less excludes the item. Every
        // caller passes a positive times, so the division below is defined: amount 3, times 50,
        // cap 100 gives 3 > 2, so the quantity becomes 100 instead of 150.
        long cap = limit.applyAsLong(item);
        if (cap <= 0L) {
            return;
        }
        // Saturate at the cap instead of overflowing.
        long quantity = stack.amount() > cap / times ? cap : stack.amount() * times;
        // When adding, the running total never passes the cap: with cap 100, old 90 and next 30,
        // the total becomes 90 + min(10, 30) = 100.
        counts.merge(item, quantity, (old, next) -> add
                ? old + Math.min(cap - old, next)
                : Math.max(old, next));
    }
}
