// Stand-in for Thunderbolt's IBatchCraftingProvider: a crafting provider that takes many crafts of one pattern at once.
package com.moakiee.thunderbolt.api.crafting.batch;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

public interface IBatchCraftingProvider {
    long getBatchCapacity(IPatternDetails pattern);

    /** inputHolder holds the inputs of one craft. */
    PreparedBatch prepareBatch(IPatternDetails pattern, KeyCounter[] inputHolder, long requestedMax, BatchJobView job);

    /** Returns how many crafts were not pushed. */
    long pushBatch(IPatternDetails pattern, KeyCounter[] inputHolder, long requestedBatchSize, BatchJobView job);

    long pushBatch(IPatternDetails pattern, KeyCounter[] inputHolder, long requestedBatchSize);
}
