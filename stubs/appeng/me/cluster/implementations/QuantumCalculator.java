// Stand-in for AE2's QuantumCalculator: finds the flat 3x3 bridge around a part and forms or breaks its cluster.
package appeng.me.cluster.implementations;

import appeng.blockentity.qnb.QuantumBridgeBlockEntity;
import appeng.core.definitions.AEBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class QuantumCalculator {
    private final QuantumBridgeBlockEntity target;

    public QuantumCalculator(QuantumBridgeBlockEntity target) {
        this.target = target;
    }

    /**
     * Tries every flat 3x3 area that holds the part; the first valid one becomes (or stays) its
     * cluster. Without one, the part's cluster is taken down.
     */
    public void calculateMultiblock(ServerLevel level, BlockPos loc) {
        for (int plane = 0; plane < 3; plane++) {
            for (int a = -2; a <= 0; a++) {
                for (int b = -2; b <= 0; b++) {
                    BlockPos min = switch (plane) {
                        case 0 -> loc.offset(0, a, b);
                        case 1 -> loc.offset(a, 0, b);
                        default -> loc.offset(a, b, 0);
                    };
                    BlockPos max = min.offset(plane == 0 ? 0 : 2, plane == 1 ? 0 : 2, plane == 2 ? 0 : 2);
                    if (verifyInternalStructure(level, min, max)) {
                        form(level, min, max);
                        return;
                    }
                }
            }
        }
        QuantumCluster current = target.getCluster();
        if (current != null) {
            current.destroy();
            target.setCluster(null);
        }
    }

    private void form(ServerLevel level, BlockPos min, BlockPos max) {
        QuantumCluster current = target.getCluster();
        if (current != null && !current.isDestroyed() && current.boundsMin.equals(min) && current.boundsMax.equals(max)) {
            current.updateStatus(true);
            return;
        }
        QuantumCluster cluster = createCluster(level, min, max);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (level.getBlockEntity(pos) instanceof QuantumBridgeBlockEntity part) {
                if (part.getCluster() != null && part.getCluster() != cluster) part.getCluster().destroy();
                part.setCluster(cluster);
            }
        }
        BlockPos center = min.offset((max.getX() - min.getX()) / 2, (max.getY() - min.getY()) / 2, (max.getZ() - min.getZ()) / 2);
        cluster.setCenter((QuantumBridgeBlockEntity) level.getBlockEntity(center));
        cluster.updateStatus(true);
    }

    /** A flat 3x3 of loaded, valid parts: a link in the middle and rings around it. */
    public boolean verifyInternalStructure(ServerLevel level, BlockPos min, BlockPos max) {
        int sizeX = max.getX() - min.getX();
        int sizeY = max.getY() - min.getY();
        int sizeZ = max.getZ() - min.getZ();
        if (sizeX + sizeY + sizeZ != 4 || sizeX % 2 != 0 || sizeY % 2 != 0 || sizeZ % 2 != 0
                || sizeX > 2 || sizeY > 2 || sizeZ > 2) return false;
        BlockPos center = min.offset(sizeX / 2, sizeY / 2, sizeZ / 2);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof QuantumBridgeBlockEntity part)
                    || !part.isValid()
                    || !level.getBlockState(pos).is(pos.equals(center) ? AEBlocks.QUANTUM_LINK.block() : AEBlocks.QUANTUM_RING.block()))
                return false;
        }
        return true;
    }

    public QuantumCluster createCluster(ServerLevel level, BlockPos min, BlockPos max) {
        return new QuantumCluster(min, max);
    }
}
