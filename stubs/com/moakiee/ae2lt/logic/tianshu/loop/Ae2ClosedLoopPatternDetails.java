// Stand-in for AE2 Lightning Tech's Ae2ClosedLoopPatternDetails: a pattern that runs a loop of member patterns.
package com.moakiee.ae2lt.logic.tianshu.loop;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Ae2ClosedLoopPatternDetails implements IPatternDetails {
    private final AEItemKey definition;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;
    /** How often each member pattern fires in one firing of the loop. */
    private final Map<IPatternDetails, Long> memberFirings;

    public Ae2ClosedLoopPatternDetails(AEItemKey definition, IInput[] inputs, List<GenericStack> outputs,
            Map<IPatternDetails, Long> memberFirings) {
        this.definition = definition;
        this.inputs = inputs.clone();
        this.outputs = List.copyOf(outputs);
        this.memberFirings = new LinkedHashMap<>(memberFirings);
    }

    /** How often each member fires when the loop fires times times. */
    public Map<IPatternDetails, Long> expandPatternFirings(long times) {
        Map<IPatternDetails, Long> result = new LinkedHashMap<>();
        memberFirings.forEach((member, firings) -> result.put(member, Math.multiplyExact(firings, times)));
        return result;
    }

    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public IInput[] getInputs() {
        return inputs.clone();
    }

    @Override
    public List<GenericStack> getOutputs() {
        return outputs;
    }
}
