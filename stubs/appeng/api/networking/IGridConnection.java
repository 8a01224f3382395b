// Stand-in for AE2's IGridConnection: a link between two grid nodes that can be destroyed.
package appeng.api.networking;

public interface IGridConnection {
    IGridNode a();

    IGridNode b();

    /** The node at the other end, seen from the given node. */
    IGridNode getOtherSide(IGridNode node);

    void destroy();
}
