package com.zendetor.integration;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.KeyCounter;

import com.zendetor.factory.FactoryJobContext;
import com.zendetor.factory.ProcessingCraftingProvider;

import java.util.List;
import java.util.UUID;

/** Wraps a processing provider and delegates ordinary single pushes unchanged. */
abstract class FactoryBatchBridge implements ICraftingProvider {
    /**
     * The wrapped provider; pattern listing, busy state and plain pushes all go straight to it.
     */
    protected final ProcessingCraftingProvider base;

    FactoryBatchBridge(ProcessingCraftingProvider base) {
        this.base = base;
    }

    /** Crafting id of the current job, or null when there is none or it was cancelled. */
    protected static UUID currentJob() {
        ICraftingLink link = FactoryJobContext.current();
        // A cancelled link counts as no job, so batch paths keyed on this id offer nothing for it.
        return link == null || link.isCanceled() ? null : link.getCraftingID();
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return base.getAvailablePatterns();
    }

    @Override
    public boolean isBusy() {
        return base.isBusy();
    }

    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        return base.pushPattern(patternDetails, inputHolder);
    }
}
