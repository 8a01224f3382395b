// Stand-in for AE2's IGridNode: one node of a grid, owned by a machine, with connections, power and channel state.
package appeng.api.networking;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.world.level.Level;

public interface IGridNode {
    IGrid getGrid();

    /** The machine (usually a block entity) that owns the node. */
    Object getOwner();

    Level getLevel();

    Collection<IGridConnection> getConnections();

    boolean meetsChannelRequirements();

    /** Powered and with its channel needs met. */
    boolean isActive();

    boolean isOnline();

    <T> T getService(Class<T> serviceClass);

    UUID getOwningPlayerProfileId();
}
