package com.zendetor.factory;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;

import java.util.Map;
import java.util.UUID;

/** A crafting provider that can accept a whole batch of a pattern at once. */
public interface ProcessingCraftingProvider extends ICraftingProvider {
    /** How many more of the given pattern can currently be accepted. */
    long batchCapacity(IPatternDetails pattern);

    /** Free capacity left across the provider. */
    int freeCapacity();

    /** Accepts a batch of the pattern; returns whether it was taken. */
    boolean acceptBatch(IPatternDetails pattern, Map<AEKey, Long> inputs, long copies, UUID job);
}
