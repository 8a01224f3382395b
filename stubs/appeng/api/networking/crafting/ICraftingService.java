// Stand-in for AE2's ICraftingService: a grid's patterns, crafting calculations and running jobs.
package appeng.api.networking.crafting;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import java.util.concurrent.Future;

import net.minecraft.world.level.Level;

public interface ICraftingService extends IGridService {
    boolean isCraftable(AEKey what);

    Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester simRequester,
            AEKey craftWhat, long amount, CalculationStrategy strategy);

    /** Starts a plan on the given CPU, or any free one when null. */
    ICraftingSubmitResult submitJob(ICraftingPlan job, ICraftingRequester requestingMachine, ICraftingCPU target,
            boolean prioritizePower, IActionSource src);

    void refreshNodeCraftingProvider(IGridNode node);
}
