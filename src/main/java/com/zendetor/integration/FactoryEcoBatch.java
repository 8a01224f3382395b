/*
 * Adapts a ProcessingCraftingProvider to ECO's parallel, job-aware and fast-path dispatch
 * interfaces. Free parallel slots come from base.freeCapacity(), and every push ends in
 * base.acceptBatch with the input counters collapsed into a key-to-amount map. Fast-path
 * preparation builds ECO's Preparation through a constructor resolved reflectively at class load.
 * That Preparation wraps a predicate that dispatches at most once, and only when the batch outputs
 * are exactly the pattern outputs scaled by the craft count.
 */
package com.zendetor.integration;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import cn.dancingsnow.neoecoae.api.me.provider.ECOBatchDispatchContext;
import cn.dancingsnow.neoecoae.api.me.provider.ECOFastPathDispatchProvider;
import cn.dancingsnow.neoecoae.api.me.provider.ECOJobAwareCraftingProvider;
import cn.dancingsnow.neoecoae.api.me.provider.ECOParallelCraftingProvider;

import com.zendetor.factory.FactoryAmounts;
import com.zendetor.factory.ProcessingCraftingProvider;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.slf4j.Logger;

/** ECO parallel capacity, job-aware pushes and single-use fast-path batch dispatch. */
public final class FactoryEcoBatch extends FactoryBatchBridge implements
        ECOParallelCraftingProvider, ECOJobAwareCraftingProvider, ECOFastPathDispatchProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Resolved once during class initialisation. A null value turns off the fast path for every
     * instance.
     */
    private static final Constructor<ECOFastPathDispatchProvider.Preparation> PREPARATION = resolvePreparation();

    public FactoryEcoBatch(ProcessingCraftingProvider base) {
        super(base);
    }

    @Override
    public int eco$getAvailableParallelSlots() {
        return base.freeCapacity();
    }

    @Override
    public boolean eco$pushPatternBatch(IPatternDetails pattern, KeyCounter[] total, long amount, UUID jobId) {
        try {
            // Runtime failures, such as conversion or acceptance errors, are reported to ECO as a
            // refused push (false) instead of propagating.
            return base.acceptBatch(pattern, FactoryAmounts.of(total), amount, jobId);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder, UUID craftingId) {
        // A plain job-aware push is treated as a batch of one craft under the given crafting id.
        return eco$pushPatternBatch(patternDetails, inputHolder, 1L, craftingId);
    }

    @Override
    public Preparation eco$prepareFastPath(ECOBatchDispatchContext context) {
        // No fast path is offered without the resolved constructor or a crafting job id, or when
        // the context carries container items.
        if (PREPARATION == null || context.craftingJobId() == null || !context.containerItems().isEmpty()) {
            return null;
        }
        long capacity = base.batchCapacity(context.pattern());
        // A pattern with no batch capacity (zero or negative) gets no preparation.
        if (capacity <= 0) {
            return null;
        }
        Map<AEKey, Long> outputs = FactoryAmounts.of(context.pattern().getOutputs());
        // The outputs ECO expects must equal the pattern's outputs key by key and amount by
        // amount, or the fast path is declined.
        if (!outputs.equals(FactoryAmounts.of(context.outputs()))) {
            return null;
        }

        AtomicBoolean used = new AtomicBoolean();
        Predicate<Batch> dispatch = batch -> {
            // Only the first call gets past this check. Any later call returns false, even if the
            // first dispatch was refused.
            if (!used.compareAndSet(false, true)) {
                return false;
            }
            try {
                // Everything must already be supplied, and outputs must scale exactly. For
                // example, pattern outputs {A:2} with craftCount 5 require outputTotal {A:10}.
                if (!batch.remainingTotal().isEmpty()
                        || !FactoryAmounts.of(batch.outputTotal())
                                .equals(FactoryAmounts.multiply(outputs, batch.craftCount()))) {
                    return false;
                }
                return base.acceptBatch(context.pattern(), FactoryAmounts.of(batch.inputTotal()),
                        batch.craftCount(), context.craftingJobId());
            } catch (RuntimeException ex) {
                return false;
            }
        };
        try {
            // Arguments follow the order resolved in resolvePreparation: capacity, calculator
            // (null here), the boolean (false), and the dispatch predicate.
            return PREPARATION.newInstance(capacity, null, false, dispatch);
        } catch (ReflectiveOperationException ex) {
            LOGGER.warn("Could not prepare ECO fast-path dispatch", ex);
            return null;
        }
    }

    private static Constructor<Preparation> resolvePreparation() {
        try {
            // The calculator parameter type is taken from statefulCalculator's return type, so
            // that type is never named directly. LinkageError is also caught, so missing classes
            // disable the fast path instead of breaking class initialisation.
            Class<?> calculatorType = Preparation.class.getMethod("statefulCalculator").getReturnType();
            return Preparation.class.getConstructor(
                    long.class, calculatorType, boolean.class, Predicate.class);
        } catch (ReflectiveOperationException | LinkageError ex) {
            LOGGER.warn("ECO fast-path preparation API unavailable", ex);
            return null;
        }
    }
}
