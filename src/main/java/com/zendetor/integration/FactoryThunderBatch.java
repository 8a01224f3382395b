/*
 * Bridges Thunderbolt batch crafting to a ProcessingCraftingProvider. prepareBatch fixes a
 * crafting id, a capacity and per-craft inputs, then returns a PreparedBatch whose single push
 * scales those inputs and hands them to acceptBatch. The pushBatch overloads simply prepare and
 * push at once.
 */
package com.zendetor.integration;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.zendetor.factory.FactoryAmounts;
import com.zendetor.factory.ProcessingCraftingProvider;
import com.moakiee.thunderbolt.api.crafting.batch.BatchJobView;
import com.moakiee.thunderbolt.api.crafting.batch.IBatchCraftingProvider;
import com.moakiee.thunderbolt.api.crafting.batch.PreparedBatch;

import java.util.Map;
import java.util.UUID;

/** Thunderbolt provider bridge with single-use prepared batches and current-job fallback. */
public final class FactoryThunderBatch extends FactoryBatchBridge implements IBatchCraftingProvider {
    public FactoryThunderBatch(ProcessingCraftingProvider base) {
        super(base);
    }

    @Override
    public long getBatchCapacity(IPatternDetails pattern) {
        return base.batchCapacity(pattern);
    }

    @Override
    public PreparedBatch prepareBatch(IPatternDetails pattern, KeyCounter[] inputHolder,
            long requestedMax, BatchJobView job) {
        // Without a crafting job id no batch capacity is offered.
        UUID id = job == null ? currentJob() : job.craftingId();
        // Capacity is the smaller of requestedMax and the provider's batch capacity, or 0 when no
        // id was found.
        long capacity = id == null ? 0L : Math.min(requestedMax, base.batchCapacity(pattern));
        // Inputs for one craft. push multiplies them by the count it is given.
        Map<AEKey, Long> prototype = FactoryAmounts.of(inputHolder);
        return new PreparedBatch() {
            private boolean used;

            @Override
            public long capacity() {
                // A negative base capacity is reported as 0.
                return Math.max(0L, capacity);
            }

            @Override
            public long push(long count) {
                // Returns the number of crafts not taken. For example, with capacity 8, push(10)
                // returns 10 and leaves the batch unused. An accepted push returns 0.
                if (used || count < 1 || count > capacity) {
                    return count;
                }
                used = true;
                return base.acceptBatch(pattern, FactoryAmounts.multiply(prototype, count), count, id)
                        ? 0L : count;
            }
        };
    }

    @Override
    public long pushBatch(IPatternDetails pattern, KeyCounter[] inputHolder,
            long requestedBatchSize, BatchJobView job) {
        // The whole requested size is pushed in one call, so a size above capacity is returned
        // unconsumed.
        return prepareBatch(pattern, inputHolder, requestedBatchSize, job).push(requestedBatchSize);
    }

    @Override
    public long pushBatch(IPatternDetails pattern, KeyCounter[] inputHolder, long requestedBatchSize) {
        // Without a job view, prepareBatch falls back to the current job from FactoryJobContext.
        return pushBatch(pattern, inputHolder, requestedBatchSize, null);
    }
}
