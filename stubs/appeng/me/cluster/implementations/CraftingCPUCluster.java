// Stand-in for AE2's CraftingCPUCluster: a crafting CPU of a grid (here a virtual one made per job).
package appeng.me.cluster.implementations;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.me.Grid;

public class CraftingCPUCluster implements ICraftingCPU {
    public final CraftingCpuLogic craftingLogic = new CraftingCpuLogic(this);
    private Grid grid;

    public CraftingCPUCluster(Grid grid) {
        this.grid = grid;
    }

    public IGrid getGrid() {
        return grid;
    }

    public void setGrid(Grid grid) {
        this.grid = grid;
    }

    @Override
    public boolean isBusy() {
        return craftingLogic.hasJob();
    }
}
