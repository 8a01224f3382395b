// Stand-in for AE2's QuantumCluster: a formed quantum bridge; its centre registers the frequency and links to the other side.
package appeng.me.cluster.implementations;

import appeng.api.features.Locatables;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;
import appeng.blockentity.qnb.QuantumBridgeBlockEntity;
import appeng.me.service.helpers.ConnectionWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

public class QuantumCluster {
    final BlockPos boundsMin;
    final BlockPos boundsMax;
    private QuantumBridgeBlockEntity center;
    /** The frequency this side is registered under: the link's frequency, or its negation. */
    private long thisSide;
    /** True while this cluster holds its slot in the bridge registry. */
    private boolean registered;
    private ConnectionWrapper connection;
    private boolean isDestroyed;
    private boolean listening;

    public QuantumCluster(BlockPos min, BlockPos max) {
        this.boundsMin = min.immutable();
        this.boundsMax = max.immutable();
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    public QuantumBridgeBlockEntity getCenter() {
        return center;
    }

    /** Makes the part the centre and starts listening for its level unloading. */
    public void setCenter(QuantumBridgeBlockEntity center) {
        this.center = center;
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.register(this);
        }
    }

    /** The bridge parts inside the cluster's bounds, in the centre's level. */
    public Iterator<QuantumBridgeBlockEntity> getBlockEntities() {
        List<QuantumBridgeBlockEntity> parts = new ArrayList<>();
        Level level = center == null ? null : center.getLevel();
        if (level != null) {
            for (BlockPos pos : BlockPos.betweenClosed(boundsMin, boundsMax)) {
                if (level.getBlockEntity(pos) instanceof QuantumBridgeBlockEntity part) parts.add(part);
            }
        }
        return parts.iterator();
    }

    /**
     * Claims the centre's frequency in the bridge registry (the plain slot when free, else the
     * negated one) and, when asked, links the centre's node to the cluster holding the opposite slot.
     */
    public void updateStatus(boolean updateGrid) {
        Level level = center == null ? null : center.getLevel();
        if (isDestroyed || level == null) return;
        var bridges = Locatables.quantumNetworkBridges();
        long frequency = center.getQEFrequency();
        if (registered && (Math.abs(thisSide) != frequency || bridges.get(level, thisSide) != this)) release(level);
        if (!registered && frequency > 0) {
            if (bridges.get(level, frequency) == null) thisSide = frequency;
            else if (bridges.get(level, -frequency) == null) thisSide = -frequency;
            else return;
            registered = true;
            bridges.register(level, thisSide, this);
        }
        if (updateGrid) connect(level);
    }

    private void connect(Level level) {
        if (connection != null && connection.getConnection() == null) connection = null;
        QuantumCluster peer = registered ? Locatables.quantumNetworkBridges().get(level, -thisSide) : null;
        IGridNode ours = center.getGridNode();
        IGridNode theirs = peer == null || peer.isDestroyed || peer.center == null ? null : peer.center.getGridNode();
        if (connection != null && (ours == null || connection.getConnection().getOtherSide(ours) != theirs)) disconnect();
        if (connection != null || ours == null || theirs == null || ours == theirs) return;
        for (IGridConnection existing : ours.getConnections()) {
            if (existing.getOtherSide(ours) == theirs) return;
        }
        connection = new ConnectionWrapper(GridHelper.createConnection(ours, theirs));
        peer.connection = connection;
    }

    private void disconnect() {
        if (connection == null) return;
        IGridConnection link = connection.getConnection();
        connection.setConnection(null);
        connection = null;
        if (link != null) link.destroy();
    }

    private void release(Level level) {
        var bridges = Locatables.quantumNetworkBridges();
        if (bridges.get(level, thisSide) == this) bridges.unregister(level, thisSide);
        registered = false;
        thisSide = 0;
        disconnect();
    }

    public void destroy() {
        if (isDestroyed) return;
        isDestroyed = true;
        Level level = center == null ? null : center.getLevel();
        if (registered && level != null) release(level);
        registered = false;
        disconnect();
        if (listening) {
            listening = false;
            NeoForge.EVENT_BUS.unregister(this);
        }
    }

    /** A cluster whose level unloads is taken down. */
    @SubscribeEvent
    public void onUnload(LevelEvent.Unload event) {
        if (center != null && event.getLevel() == center.getLevel()) destroy();
    }
}
