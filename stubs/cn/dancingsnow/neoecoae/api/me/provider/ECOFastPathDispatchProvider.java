// Stand-in for NeoECOAE's ECOFastPathDispatchProvider: prepares a single-use batch dispatch for a pattern.
package cn.dancingsnow.neoecoae.api.me.provider;

import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.List;
import java.util.function.Predicate;

public interface ECOFastPathDispatchProvider {
    /** Null when the fast path is not offered. */
    Preparation eco$prepareFastPath(ECOBatchDispatchContext context);

    /** Works out the inputs of a batch for the CPU; this add-on passes none. */
    interface StatefulCalculator {
    }

    /** One dispatched batch: its inputs, expected outputs, craft count and inputs still owed. */
    record Batch(KeyCounter[] inputTotal, List<GenericStack> outputTotal, long craftCount, KeyCounter remainingTotal) {
    }

    /** capacity crafts may be sent; dispatch takes a batch and says whether the provider accepted it. */
    record Preparation(long capacity, StatefulCalculator statefulCalculator, boolean requiresCalculator,
            Predicate<Batch> dispatch) {
    }
}
