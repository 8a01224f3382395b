// Stand-in for Data Energistics' CountedCraftingProvider: a provider that reports capacity and admits counted batches.
package com.fish_dan_.data_energistics.common.crafting.trinity.dispatch.provider;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

import com.fish_dan_.data_energistics.api.crafting.dispatch.CountedCraftingAdmission;
import com.fish_dan_.data_energistics.api.crafting.dispatch.CountedCraftingCapacity;
import com.fish_dan_.data_energistics.api.crafting.dispatch.CountedCraftingTarget;

import it.unimi.dsi.fastutil.objects.ObjectList;

public interface CountedCraftingProvider {
    ObjectList<CountedCraftingCapacity> captureCapacityFast(IPatternDetails pattern, KeyCounter[] prototype, long requestedCount);

    /** Null when nothing is admitted. */
    CountedCraftingAdmission prepareBatch(IPatternDetails pattern, KeyCounter[] prototype, long requestedCount);

    CountedCraftingAdmission prepareBatchForTarget(IPatternDetails pattern, KeyCounter[] prototype, long requestedCount,
            CountedCraftingTarget target);
}
