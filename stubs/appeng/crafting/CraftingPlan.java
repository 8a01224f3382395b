// Stand-in for AE2's CraftingPlan: the computed plan of a crafting job.
package appeng.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.Map;

/**
 * Lacks AE2's bytes, emittedItems and multiplePaths.
 */
public record CraftingPlan(GenericStack finalOutput, boolean simulation, KeyCounter usedItems, KeyCounter missingItems,
        Map<IPatternDetails, Long> patternTimes) implements ICraftingPlan {
}
