// Stand-in for AE2's QuantumBridgeBlockEntity: a quantum ring or link part; parts form a cluster and a link carries a frequency.
package appeng.blockentity.qnb;

import appeng.api.networking.IGridNode;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.me.cluster.implementations.QuantumCalculator;
import appeng.me.cluster.implementations.QuantumCluster;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class QuantumBridgeBlockEntity extends AENetworkedBlockEntity {
    private final QuantumCalculator calculator = new QuantumCalculator(this);
    private QuantumCluster cluster;
    private long frequency;

    public QuantumBridgeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public QuantumCluster getCluster() {
        return cluster;
    }

    /** Set by the calculator when the part joins or leaves a cluster. */
    public void setCluster(QuantumCluster cluster) {
        this.cluster = cluster;
    }

    public boolean isValid() {
        return !isRemoved();
    }

    /** 0 when the part carries no frequency. */
    public long getQEFrequency() {
        return frequency;
    }

    /** Stand-in only: the frequency a link's entangled singularity would give it. */
    public void setQEFrequency(long frequency) {
        this.frequency = frequency;
    }

    public IGridNode getGridNode() {
        return getMainNode().getNode();
    }

    /** Checks the structure around this part again. */
    public void neighborUpdate(BlockPos fromPos) {
        if (level instanceof ServerLevel server) calculator.calculateMultiblock(server, worldPosition);
    }

    /** A cluster that was taken down is let go. */
    public void serverTick() {
        if (cluster != null && cluster.isDestroyed()) cluster = null;
    }
}
