/*
 * Runs one AE2 crafting job to the end for a test. The plan is computed and submitted to a new CPU
 * cluster built on the grid. The loop then alternates one server tick with one tick of that CPU's
 * crafting logic.
 */
package com.zendetor;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.me.Grid;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import com.zendetor.factory.FactoryJobContext;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AE2 crafting of a job's product on a crafting CPU of the grid. The CPU's tick runs inside
 * FactoryJobContext.run of the CPU's last link, as FactoryCpuMixin (not applied here) runs it.
 */
public final class TestCrafting {
    /** Ticks a job gets to finish at most. */
    private static final int MAX_TICKS = 1200;

    private TestCrafting() {
    }

    /**
     * Plans the amount of the key, submits the plan to a CPU of the grid, and ticks the server and
     * the CPU until the job is done (or MAX_TICKS have passed).
     */
    public static void craft(IGrid grid, AEKey what, long amount) throws Exception {
        var crafting = grid.getCraftingService();
        // get() blocks until the planning future completes, so the plan is ready before
        // submission.
        var plan = crafting.beginCraftingCalculation(TestWorld.level(), IActionSource::empty, what, amount,
                CalculationStrategy.REPORT_MISSING_ITEMS).get();
        // The CPU is built directly on the grid instead of being found among the grid's CPUs; the
        // cast needs the grid to be AE2's Grid class.
        var cpu = new CraftingCPUCluster((Grid) grid);
        // The test fails here, before any ticking, if the job is not accepted.
        assertTrue(crafting.submitJob(plan, null, cpu, true, IActionSource.empty()).successful());
        var logic = cpu.craftingLogic;
        int ticks = 0;
        // The post-increment lets the body run at most MAX_TICKS times. The method returns quietly
        // if the job is still unfinished, so callers must check the results themselves.
        while (logic.hasJob() && ticks++ < MAX_TICKS) {
            TestWorld.tick(1);
            // The CPU tick runs inside FactoryJobContext.run with the CPU's last link, so code
            // that reads that context during the tick sees this CPU.
            FactoryJobContext.run(logic.getLastLink(),
                    () -> logic.tickCraftingLogic(grid.getEnergyService(), (CraftingService) crafting));
        }
    }
}
