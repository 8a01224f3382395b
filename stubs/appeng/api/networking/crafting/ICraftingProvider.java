// Stand-in for AE2's ICraftingProvider: a node service offering patterns and accepting their inputs.
package appeng.api.networking.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.KeyCounter;

import java.util.List;

public interface ICraftingProvider {
    List<IPatternDetails> getAvailablePatterns();

    /** Takes the inputs (one counter per pattern input) and returns whether they were accepted. */
    boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder);

    boolean isBusy();

    /** Asks the node's grid to read the provider's patterns again. */
    static void requestUpdate(IManagedGridNode managedNode) {
        var node = managedNode.getNode();
        if (node == null) return;
        var grid = node.getGrid();
        if (grid != null) grid.getService(ICraftingService.class).refreshNodeCraftingProvider(node);
    }
}
