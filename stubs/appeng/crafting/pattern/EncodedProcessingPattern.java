// Stand-in for AE2's EncodedProcessingPattern: the inputs and outputs stored on a processing pattern item.
package appeng.crafting.pattern;

import appeng.api.stacks.GenericStack;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

public record EncodedProcessingPattern(List<GenericStack> sparseInputs, List<GenericStack> sparseOutputs) {
    public static final Codec<EncodedProcessingPattern> CODEC = RecordCodecBuilder.create(i -> i.group(
            GenericStack.CODEC.listOf().fieldOf("sparseInputs").forGetter(EncodedProcessingPattern::sparseInputs),
            GenericStack.CODEC.listOf().fieldOf("sparseOutputs").forGetter(EncodedProcessingPattern::sparseOutputs))
            .apply(i, EncodedProcessingPattern::new));

    public EncodedProcessingPattern {
        // Null entries make List.copyOf throw here, whereas AE2's sparse lists allow null slots.
        sparseInputs = List.copyOf(sparseInputs);
        sparseOutputs = List.copyOf(sparseOutputs);
    }
}
