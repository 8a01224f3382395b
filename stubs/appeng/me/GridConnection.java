// Stand-in for AE2's GridConnection: a link between two nodes; creating one merges grids, destroying one may split them.
package appeng.me;

import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;

import net.minecraft.core.Direction;

public final class GridConnection implements IGridConnection {
    private final GridNode a;
    private final GridNode b;
    /** Side of node a the connection leaves through; null when not in-world. */
    private final Direction fromA;
    private boolean destroyed;

    private GridConnection(GridNode a, GridNode b, Direction fromA) {
        this.a = a;
        this.b = b;
        this.fromA = fromA;
    }

    /** Links the two nodes and joins their grids. */
    public static GridConnection create(GridNode a, GridNode b, Direction fromA) {
        if (a == b) throw new IllegalArgumentException("Cannot connect a node to itself");
        if (a.isConnectedTo(b)) throw new IllegalStateException("Nodes are already connected");
        GridConnection connection = new GridConnection(a, b, fromA);
        a.addConnection(connection);
        b.addConnection(connection);
        Grid.merge(a, b);
        a.notifyInWorldConnectionChanged();
        b.notifyInWorldConnectionChanged();
        return connection;
    }

    @Override
    public IGridNode a() {
        return a;
    }

    @Override
    public IGridNode b() {
        return b;
    }

    @Override
    public IGridNode getOtherSide(IGridNode node) {
        if (node == a) return b;
        if (node == b) return a;
        throw new IllegalArgumentException("Node is not part of this connection");
    }

    GridNode other(GridNode node) {
        return node == a ? b : a;
    }

    Direction getDirection(IGridNode side) {
        if (fromA == null) return null;
        return side == a ? fromA : fromA.getOpposite();
    }

    /** Unlinks both ends without regrouping grids (used when a node goes away). */
    void detach() {
        if (destroyed) return;
        destroyed = true;
        a.removeConnection(this);
        b.removeConnection(this);
    }

    @Override
    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        a.removeConnection(this);
        b.removeConnection(this);
        Grid.split(a, b);
        a.notifyInWorldConnectionChanged();
        b.notifyInWorldConnectionChanged();
    }

    @Override
    public String toString() {
        return "GridConnection[" + a + " <-> " + b + "]";
    }
}
