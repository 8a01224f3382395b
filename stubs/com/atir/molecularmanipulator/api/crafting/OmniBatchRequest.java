// Stand-in for Molecular Manipulator's OmniBatchRequest: the crafts, inputs and expected outputs of a delivered batch.
package com.atir.molecularmanipulator.api.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.List;
import java.util.UUID;

/** inputs and expectedOutputs are totals for the whole batch. */
public record OmniBatchRequest(IPatternDetails pattern, long craftCount, List<Input> inputs,
        List<GenericStack> expectedOutputs, UUID craftingJobId) {
    public record Input(AEKey key, long amount) {
    }
}
