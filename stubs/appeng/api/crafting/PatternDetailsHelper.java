// Stand-in for AE2's PatternDetailsHelper: encodes processing patterns into items and decodes pattern items.
package appeng.api.crafting;

import appeng.api.ids.AEComponents;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.crafting.pattern.EncodedProcessingPattern;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class PatternDetailsHelper {
    private PatternDetailsHelper() {
    }

    /** A processing pattern item for the given inputs and outputs (null entries are left out). */
    public static ItemStack encodeProcessingPattern(List<GenericStack> sparseInputs, List<GenericStack> sparseOutputs) {
        var inputs = sparseInputs.stream().filter(Objects::nonNull).toList();
        var outputs = sparseOutputs.stream().filter(Objects::nonNull).toList();
        if (inputs.isEmpty() || outputs.isEmpty()) throw new IllegalArgumentException("Pattern needs inputs and outputs");
        ItemStack stack = new ItemStack(AEItems.PROCESSING_PATTERN.asItem());
        stack.set(AEComponents.ENCODED_PROCESSING_PATTERN, new EncodedProcessingPattern(inputs, outputs));
        return stack;
    }

    /** Null when the item is not a valid encoded pattern. */
    public static IPatternDetails decodePattern(AEItemKey what, Level level) {
        // Only processing patterns decode in this stub and level is never used; AE2 also decodes
        // crafting, smithing and stonecutting patterns, and looks their recipes up through the
        // level.
        if (what == null || !what.is(AEItems.PROCESSING_PATTERN)) return null;
        var encoded = what.getReadOnlyStack().get(AEComponents.ENCODED_PROCESSING_PATTERN);
        return encoded == null ? null : new AEProcessingPattern(what);
    }

    public static IPatternDetails decodePattern(ItemStack stack, Level level) {
        return decodePattern(AEItemKey.of(stack), level);
    }
}
