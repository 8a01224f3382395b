/*
 * Passes each AE2 crafting-provider call to the owning controller's current processor, together
 * with that controller. The processor is re-read from the owner on every call, so it may appear,
 * change or vanish between calls. Each method reads it once into a local variable and checks it
 * for null before use.
 */
package com.zendetor.factory;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.zendetor.FactoryControllerBlockEntity;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/// Adapts one Factory Controller to AE2's crafting-provider contract.
///
/// Every call is delegated to the controller's current [FactoryProcessor];
/// without one, the provider offers nothing and reports itself busy.
public class FactoryCraftingProvider implements ProcessingCraftingProvider {

    /**
     * The controller whose processor serves every call, and which is passed back to that
     * processor.
     */
    private final FactoryControllerBlockEntity owner;

    public FactoryCraftingProvider(FactoryControllerBlockEntity owner) {
        this.owner = owner;
    }

    public FactoryProcessor processor() {
        return owner.processor();
    }

    @Override
    public long batchCapacity(IPatternDetails pattern) {
        FactoryProcessor engine = processor();
        return engine == null ? 0L : engine.batchCapacity(owner, pattern);
    }

    @Override
    public int freeCapacity() {
        FactoryProcessor engine = processor();
        return engine == null ? 0 : engine.freeCapacity(owner);
    }

    @Override
    public boolean acceptBatch(IPatternDetails pattern, Map<AEKey, Long> inputs, long copies, UUID job) {
        FactoryProcessor engine = processor();
        ICraftingLink link = FactoryJobContext.current();
        // Refuses the batch when the link published on this thread by FactoryJobContext is
        // cancelled and belongs to this same job. This keeps a cancelled job from being handed
        // further copies.
        if (link != null && link.isCanceled() && link.getCraftingID().equals(job)) {
            return false;
        }
        return engine != null && engine.pushBatch(owner, pattern, inputs, copies, job);
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        FactoryProcessor engine = processor();
        return engine == null ? List.of() : engine.patterns(owner);
    }

    @Override
    public boolean isBusy() {
        FactoryProcessor engine = processor();
        // A missing processor counts as busy, so AE2 treats the provider as unable to take work.
        return engine == null || engine.busy(owner);
    }

    @Override
    public boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputHolder) {
        FactoryProcessor engine = processor();
        return engine != null && engine.push(owner, pattern, inputHolder);
    }
}
