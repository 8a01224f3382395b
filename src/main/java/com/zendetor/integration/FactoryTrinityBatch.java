/*
 * Adapts the factory's processing provider to the counted crafting dispatch API.
 * captureCapacityFast reports how many crafts the base can take, as one AGGREGATE entry for the
 * provider target. prepareBatch builds a single-use admission tied to the current factory crafting
 * job, and its commit hands the batch totals to base.acceptBatch. prepareBatchForTarget serves
 * only the provider target. Both capacity reporting and admission go through the private capacity
 * helper, so an admitted count never exceeds the request or the base's batch capacity.
 */
package com.zendetor.integration;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.zendetor.factory.FactoryAmounts;
import com.zendetor.factory.FactoryJobContext;
import com.zendetor.factory.ProcessingCraftingProvider;
import com.fish_dan_.data_energistics.api.crafting.dispatch.CountedCraftingAdmission;
import com.fish_dan_.data_energistics.api.crafting.dispatch.CountedCraftingCapacity;
import com.fish_dan_.data_energistics.api.crafting.dispatch.CountedCraftingRoutingMode;
import com.fish_dan_.data_energistics.api.crafting.dispatch.CountedCraftingTarget;
import com.fish_dan_.data_energistics.common.crafting.trinity.dispatch.provider.CountedCraftingProvider;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;

/**
 * Counted crafting provider backed by the factory's batch scheduling.
 * The provider presents the base provider's batch capacity as one AGGREGATE
 * capacity. A committed admission hands the admitted inputs to
 * {@link ProcessingCraftingProvider#acceptBatch}.
 */
public final class FactoryTrinityBatch extends FactoryBatchBridge implements CountedCraftingProvider {
    public FactoryTrinityBatch(ProcessingCraftingProvider base) { super(base); }

    @Override
    public ObjectList<CountedCraftingCapacity> captureCapacityFast(IPatternDetails pattern,
            KeyCounter[] prototype, long requestedCount) {
        long capacity = capacity(pattern, requestedCount);
        // The same clamped count fills both optional limits, so a request of 10 against a base
        // capacity of 4 reports 4 for each.
        return ObjectList.of(new CountedCraftingCapacity(
                CountedCraftingTarget.provider(), CountedCraftingRoutingMode.AGGREGATE,
                OptionalLong.of(capacity), OptionalLong.of(capacity)));
    }

    @Override
    public CountedCraftingAdmission prepareBatch(IPatternDetails pattern, KeyCounter[] prototype,
            long requestedCount) {
        // Admission is only offered while a factory job is current; no link or a cancelled link
        // yields null.
        ICraftingLink link = FactoryJobContext.current();
        if (link == null || link.isCanceled()) return null;
        UUID jobId = link.getCraftingID();
        long count = capacity(pattern, requestedCount);
        // A zero count covers a null pattern, a non-positive request or a base capacity of zero or
        // less.
        if (jobId == null || count == 0L) return null;
        Map<AEKey, Long> expectedPrototype;
        Map<AEKey, Long> totalInputs;
        // Amounts are worked out once here, so commit only compares and forwards. For example, a
        // prototype of 2 iron per craft with a count of 3 gives totals of 6 iron. Any runtime
        // failure while reading or scaling the prototype rejects the batch.
        try {
            expectedPrototype = FactoryAmounts.of(prototype);
            totalInputs = FactoryAmounts.multiply(expectedPrototype, count);
        } catch (RuntimeException invalidPrototype) {
            return null;
        }

        return new CountedCraftingAdmission() {
            // Makes the admission single use: a second commit returns false even when the first
            // one failed.
            private boolean used;
            // Set only from a true return of acceptBatch.
            private boolean transferred;

            @Override
            public long count() { return count; }

            @Override
            public boolean hasTransferredInputOwnership() { return transferred; }

            @Override
            public boolean commit(KeyCounter[] inputs) {
                if (used) return false;
                // Marked used before the checks, so a cancelled job or mismatched inputs also
                // spend the admission.
                used = true;
                if (link.isCanceled()) return false;
                try {
                    // The supplied inputs must match the per-craft prototype exactly, while the
                    // amounts forwarded are the precomputed totals for the whole count.
                    if (!FactoryAmounts.of(inputs).equals(expectedPrototype)) return false;
                    transferred = base.acceptBatch(pattern, totalInputs, count, jobId);
                    return transferred;
                } catch (RuntimeException rejected) { return false; }
            }
        };
    }

    @Override
    public CountedCraftingAdmission prepareBatchForTarget(IPatternDetails pattern,
            KeyCounter[] prototype, long requestedCount, CountedCraftingTarget target) {
        // Any target other than the provider's own gets no admission.
        return CountedCraftingTarget.provider().equals(target)
                ? prepareBatch(pattern, prototype, requestedCount) : null;
    }

    private long capacity(IPatternDetails pattern, long requestedCount) {
        // Result is min(requested, base capacity) floored at 0. A request of 5 against a capacity
        // of 8 gives 5, and against -1 gives 0.
        return pattern == null || requestedCount <= 0L ? 0L
                : Math.max(0L, Math.min(requestedCount, base.batchCapacity(pattern)));
    }
}
