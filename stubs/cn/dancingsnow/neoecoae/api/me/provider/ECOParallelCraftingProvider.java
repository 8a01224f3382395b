// Stand-in for NeoECOAE's ECOParallelCraftingProvider: a provider that reports free parallel slots and takes batches.
package cn.dancingsnow.neoecoae.api.me.provider;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

import java.util.UUID;

public interface ECOParallelCraftingProvider {
    int eco$getAvailableParallelSlots();

    /** total holds the inputs of the whole batch of amount crafts. */
    boolean eco$pushPatternBatch(IPatternDetails pattern, KeyCounter[] total, long amount, UUID jobId);
}
