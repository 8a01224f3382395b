// Stand-in for AE2's IGridConnectedBlockEntity: a block entity that owns a managed grid node and exposes it on its sides.
package appeng.me.helpers;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;

public interface IGridConnectedBlockEntity extends IActionHost, IInWorldGridNodeHost {
    IManagedGridNode getMainNode();

    /** Marks the block entity as changed (to be saved). */
    void saveChanges();

    @Override
    default IGridNode getGridNode(Direction dir) {
        return getMainNode().getNode();
    }

    @Override
    default IGridNode getActionableNode() {
        return getMainNode().getNode();
    }

    default void setOwner(Player owner) {
        getMainNode().setOwningPlayer(owner);
    }

    default void onMainNodeStateChanged(IGridNodeListener.State reason) {
    }
}
