// Stand-in for AE2's GridNode: a node in the world with its owner, services, exposed sides, connections and grid.
package appeng.me;

import appeng.api.AECapabilities;
import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class GridNode implements IGridNode {
    private final Object owner;
    private final IGridNodeListener<Object> listener;
    private final Map<Class<?>, Object> services;
    private final EnumSet<GridFlags> flags;
    private final EnumSet<Direction> exposedSides;
    private final boolean inWorld;
    private final double idlePowerUsage;
    private final List<GridConnection> connections = new ArrayList<>();
    private Level level;
    private BlockPos pos;
    private UUID owningPlayer;
    private Grid grid;
    private boolean destroyed;
    /** Active state last reported to the listener. */
    boolean lastActive;

    @SuppressWarnings("unchecked")
    public GridNode(Object owner, IGridNodeListener<?> listener, Map<Class<?>, Object> services, Set<GridFlags> flags,
            Set<Direction> exposedSides, boolean inWorld, double idlePowerUsage,
            UUID owningPlayer) {
        this.owner = owner;
        this.listener = (IGridNodeListener<Object>) listener;
        this.services = new LinkedHashMap<>(services);
        this.flags = flags.isEmpty() ? EnumSet.noneOf(GridFlags.class) : EnumSet.copyOf(flags);
        this.exposedSides = exposedSides.isEmpty() ? EnumSet.noneOf(Direction.class) : EnumSet.copyOf(exposedSides);
        this.inWorld = inWorld;
        this.idlePowerUsage = idlePowerUsage;
        this.owningPlayer = owningPlayer;
    }

    /** Puts the node in its own grid, then (for in-world nodes) connects it to adjacent nodes. */
    public void markReady(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos == null ? null : pos.immutable();
        Grid.create(this);
        if (inWorld) connectToNeighbours();
    }

    /** Connects every exposed side to an adjacent node that is exposed towards this one. */
    public void connectToNeighbours() {
        if (destroyed || level == null || pos == null || !inWorld) return;
        for (Direction side : exposedSides) {
            if (getConnectionOnSide(side) != null) continue;
            GridNode neighbour = findNeighbour(side);
            if (neighbour != null && neighbour != this && !isConnectedTo(neighbour)) {
                GridConnection.create(this, neighbour, side);
            }
        }
    }

    private GridNode findNeighbour(Direction side) {
        BlockPos other = pos.relative(side);
        Direction back = side.getOpposite();
        IInWorldGridNodeHost host = null;
        try {
            host = level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, other, back);
        } catch (RuntimeException ignored) {
            // Capability lookups on a block without a registered provider fall back below.
        }
        if (host == null && level.getBlockEntity(other) instanceof IInWorldGridNodeHost direct) host = direct;
        if (host == null) return null;
        IGridNode node = host.getGridNode(back);
        if (!(node instanceof GridNode gridNode) || gridNode.destroyed || gridNode.grid == null) return null;
        if (!gridNode.inWorld || gridNode.level != level || !gridNode.isExposedOnSide(back)) return null;
        if (gridNode.pos == null || !gridNode.pos.equals(other)) return null;
        return gridNode;
    }

    /** Applies new exposed sides: drops connections on closed sides and connects on open ones. */
    public void setExposedOnSides(Set<Direction> sides) {
        exposedSides.clear();
        exposedSides.addAll(sides);
        if (grid == null) return;
        for (GridConnection connection : List.copyOf(connections)) {
            Direction side = connection.getDirection(this);
            if (side != null && !exposedSides.contains(side)) connection.destroy();
        }
        connectToNeighbours();
    }

    /** Drops every connection and leaves the grid; the remaining nodes are regrouped once. */
    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        List<GridConnection> old = List.copyOf(connections);
        for (GridConnection connection : old) connection.detach();
        Grid oldGrid = grid;
        if (oldGrid != null) oldGrid.remove(this);
        grid = null;
        for (GridConnection connection : old) connection.other(this).notifyInWorldConnectionChanged();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    GridConnection getConnectionOnSide(Direction side) {
        for (GridConnection connection : connections) {
            if (side == connection.getDirection(this)) return connection;
        }
        return null;
    }

    boolean isConnectedTo(GridNode other) {
        for (GridConnection connection : connections) {
            if (connection.other(this) == other) return true;
        }
        return false;
    }

    void addConnection(GridConnection connection) {
        connections.add(connection);
    }

    void removeConnection(GridConnection connection) {
        connections.remove(connection);
    }

    List<GridConnection> connectionList() {
        return connections;
    }

    void setGrid(Grid grid) {
        if (this.grid == grid) return;
        this.grid = grid;
        if (grid != null && listener != null) listener.onGridChanged(owner, this);
    }

    Grid getInternalGrid() {
        return grid;
    }

    void notifyInWorldConnectionChanged() {
        if (listener != null && !destroyed) listener.onInWorldConnectionChanged(owner, this);
    }

    void notifyStateChanged(IGridNodeListener.State state) {
        if (listener != null && !destroyed) listener.onStateChanged(owner, this, state);
    }

    public void setOwningPlayer(UUID profileId) {
        if (java.util.Objects.equals(owningPlayer, profileId)) return;
        owningPlayer = profileId;
        if (listener != null) {
            listener.onOwnerChanged(owner, this);
            listener.onSaveChanges(owner, this);
        }
    }

    public BlockPos getPos() {
        return pos;
    }

    Map<Class<?>, Object> services() {
        return services;
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }

    @Override
    public Object getOwner() {
        return owner;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public Collection<IGridConnection> getConnections() {
        return Collections.unmodifiableList(new ArrayList<IGridConnection>(connections));
    }

    public boolean isPowered() {
        return grid != null && grid.energy().isNetworkPowered();
    }

    /** Channels are plenty here: a node that needs one has it while its grid is powered. */
    @Override
    public boolean meetsChannelRequirements() {
        return grid != null && (!flags.contains(GridFlags.REQUIRE_CHANNEL) || isPowered());
    }

    @Override
    public boolean isActive() {
        // Grid booting is not modelled here: AE2 also keeps a node inactive while its grid is
        // still booting, which this stub never does.
        return !destroyed && isPowered() && meetsChannelRequirements();
    }

    @Override
    public boolean isOnline() {
        return isActive();
    }

    public double getIdlePowerUsage() {
        return idlePowerUsage;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        return service == null ? null : serviceClass.cast(service);
    }

    @Override
    public UUID getOwningPlayerProfileId() {
        return owningPlayer;
    }

    public boolean isExposedOnSide(Direction side) {
        return exposedSides.contains(side);
    }

    @Override
    public String toString() {
        return "GridNode[" + owner.getClass().getSimpleName() + (pos == null ? "" : " @ " + pos) + "]";
    }
}
