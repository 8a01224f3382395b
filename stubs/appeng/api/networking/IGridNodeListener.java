// Stand-in for AE2's IGridNodeListener: how a grid node tells its owner about saves, grid and state changes.
package appeng.api.networking;

public interface IGridNodeListener<T> {
    void onSaveChanges(T nodeOwner, IGridNode node);

    default void onGridChanged(T nodeOwner, IGridNode node) {
    }

    default void onInWorldConnectionChanged(T nodeOwner, IGridNode node) {
    }

    default void onOwnerChanged(T nodeOwner, IGridNode node) {
    }

    default void onStateChanged(T nodeOwner, IGridNode node, State state) {
    }

    enum State {
        POWER,
        GRID_BOOT
    }
}
