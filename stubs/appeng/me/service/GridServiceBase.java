// Stand-in for AE2's grid service plumbing: what each service of a grid does when nodes join or leave and on ticks.
package appeng.me.service;

import appeng.api.networking.events.GridEvent;
import appeng.me.Grid;
import appeng.me.GridNode;

public abstract class GridServiceBase {
    protected final Grid grid;

    protected GridServiceBase(Grid grid) {
        this.grid = grid;
    }

    public void addNode(GridNode node) {
    }

    public void removeNode(GridNode node) {
    }

    /** Takes over what the other grid's service keeps (buffers, stored keys) when grids merge. */
    public void absorb(GridServiceBase other) {
    }

    public void onServerTick() {
    }

    public void onEvent(GridEvent event) {
    }
}
