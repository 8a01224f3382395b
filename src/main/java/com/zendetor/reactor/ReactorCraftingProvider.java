/*
 * Adapts a reactor controller to the factory crafting-provider interface by forwarding each call
 * to the controller's current ReactorProcessor, with the controller passed as the owner. The
 * processor is fetched anew on every call. While there is none, the provider reports zero capacity
 * and no patterns, refuses every push and reports itself busy. Batch acceptance also consults the
 * active factory job context before reaching the processor.
 */
package com.zendetor.reactor;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.zendetor.ReactorControllerBlockEntity;
import com.zendetor.factory.FactoryJobContext;
import com.zendetor.factory.ProcessingCraftingProvider;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ReactorCraftingProvider implements ProcessingCraftingProvider {
    /**
     * Controller whose current processor backs every call and which is passed along as the owner
     * argument.
     */
    private final ReactorControllerBlockEntity owner;

    public ReactorCraftingProvider(ReactorControllerBlockEntity owner) {
        this.owner = owner;
    }

    public ReactorProcessor processor() {
        return owner.processor();
    }

    @Override
    public long batchCapacity(IPatternDetails pattern) {
        var engine = processor();
        return engine == null ? 0L : engine.batchCapacity(owner, pattern);
    }

    @Override
    public int freeCapacity() {
        var engine = processor();
        return engine == null ? 0 : engine.freeCapacity(owner);
    }

    @Override
    public boolean acceptBatch(IPatternDetails pattern, Map<AEKey, Long> inputs, long copies, UUID job) {
        var engine = processor();
        // Refuse batches for the current job once it has been canceled.
        var active = FactoryJobContext.current();
        // The refusal applies only when the canceled context is this same job; a canceled context
        // for another job does not block the batch.
        if (active != null && active.isCanceled() && active.getCraftingID().equals(job)) {
            return false;
        }
        return engine != null && engine.pushBatch(owner, pattern, inputs, copies, job);
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        var engine = processor();
        return engine == null ? List.of() : engine.patterns(owner);
    }

    @Override
    public boolean isBusy() {
        var engine = processor();
        // No processor counts as busy, matching pushPattern and acceptBatch, which refuse in that
        // case.
        return engine == null || engine.busy(owner);
    }

    @Override
    public boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputHolder) {
        var engine = processor();
        return engine != null && engine.push(owner, pattern, inputHolder);
    }
}
