// Stand-in for AE2's AEProcessingPattern: a decoded processing pattern: given inputs in, given outputs out.
package appeng.crafting.pattern;

import appeng.api.crafting.IPatternDetails;
import appeng.api.ids.AEComponents;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.Level;

public class AEProcessingPattern implements IPatternDetails {
    private final AEItemKey definition;
    private final List<GenericStack> sparseInputs;
    private final List<GenericStack> sparseOutputs;
    private final IInput[] inputs;
    private final List<GenericStack> condensedOutputs;

    public AEProcessingPattern(AEItemKey definition) {
        this.definition = definition;
        EncodedProcessingPattern encoded = definition.getReadOnlyStack().get(AEComponents.ENCODED_PROCESSING_PATTERN);
        if (encoded == null) throw new IllegalArgumentException("Not an encoded processing pattern: " + definition);
        this.sparseInputs = encoded.sparseInputs();
        this.sparseOutputs = encoded.sparseOutputs();
        List<GenericStack> condensedInputs = condense(sparseInputs);
        this.condensedOutputs = condense(sparseOutputs);
        if (condensedInputs.isEmpty() || condensedOutputs.isEmpty()) {
            throw new IllegalArgumentException("Pattern without inputs or outputs");
        }
        this.inputs = condensedInputs.stream().map(Input::new).toArray(IInput[]::new);
    }

    /** Merges stacks of the same key, in first-seen order, and drops empty entries. */
    private static List<GenericStack> condense(List<GenericStack> stacks) {
        Map<AEKey, Long> merged = new LinkedHashMap<>();
        for (GenericStack stack : stacks) {
            if (stack != null && stack.amount() > 0) merged.merge(stack.what(), stack.amount(), Long::sum);
        }
        var result = new ArrayList<GenericStack>();
        merged.forEach((key, amount) -> result.add(new GenericStack(key, amount)));
        return List.copyOf(result);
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
        return condensedOutputs;
    }

    @Override
    public GenericStack getPrimaryOutput() {
        return condensedOutputs.getFirst();
    }

    public List<GenericStack> getSparseInputs() {
        return sparseInputs;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEProcessingPattern pattern && pattern.definition.equals(definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    private record Input(GenericStack template) implements IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            return new GenericStack[] { new GenericStack(template.what(), 1) };
        }

        @Override
        public long getMultiplier() {
            return template.amount();
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            return template.what().equals(input);
        }
    }
}
