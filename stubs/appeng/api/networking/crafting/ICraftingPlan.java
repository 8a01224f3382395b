// Stand-in for AE2's ICraftingPlan: the result of a crafting calculation: what is used, missing and crafted.
package appeng.api.networking.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.Map;

public interface ICraftingPlan {
    GenericStack finalOutput();

    /** True when items are missing, so the plan cannot be submitted. */
    boolean simulation();

    /** Items taken from the network. */
    KeyCounter usedItems();

    KeyCounter missingItems();

    /** How often each pattern must run. */
    Map<IPatternDetails, Long> patternTimes();
}
