/*
 * Recognizes a flat 3x3 quantum bridge layout with a ring block at the center and links around it,
 * and turns each outer link into its own single-block quantum endpoint on the shared bridge
 * registry. updateStatus builds the endpoints once, then runs three passes over all of them: drop
 * claims whose chamber frequency changed, claim a signed frequency slot, and connect to whatever
 * cluster holds the opposite sign. Endpoints of the same structure never pair with each other.
 * destroy releases every claim and connection before the base teardown, and two flags keep
 * updateStatus out while destroy runs and stop either method from re-entering itself.
 */
package com.zendetor.quantum;

import appeng.api.features.Locatables;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.blockentity.qnb.QuantumBridgeBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.me.cluster.implementations.QuantumCluster;
import appeng.me.service.helpers.ConnectionWrapper;

import com.zendetor.mixin.QuantumClusterAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class ReverseQuantumCluster extends QuantumCluster {
    /**
     * Null until the first updateStatus and again after destroy; otherwise an immutable list with
     * one endpoint per non-center block entity.
     */
    private List<Endpoint> endpoints;
    private boolean updating;
    private boolean destroying;
    /**
     * Held in a field so unregisterUnload passes the exact object registerUnload added; a fresh
     * method reference could be a different object and would not match.
     */
    private final Consumer<LevelEvent.Unload> unloadListener = this::onUnload;

    public ReverseQuantumCluster(BlockPos min, BlockPos max) {
        super(min, max);
    }

    public void registerUnload(IEventBus bus) {
        bus.addListener(LevelEvent.Unload.class, unloadListener);
    }

    public void unregisterUnload(IEventBus bus) {
        bus.unregister(unloadListener);
    }

    public static boolean matches(ServerLevel level, BlockPos min, BlockPos max) {
        int sizeX = max.getX() - min.getX();
        int sizeY = max.getY() - min.getY();
        int sizeZ = max.getZ() - min.getZ();
        // Exactly two axes must span 2 and one must span 0. For min (0,0,0) and max (2,0,2) the
        // sizes are 2, 0, 2, summing to 4 and passing. A 3x3x3 cube sums to 6 and fails, and a
        // span of 4 on one axis fails the per-axis check.
        if (sizeX + sizeY + sizeZ != 4 || (sizeX != 0 && sizeX != 2) || (sizeY != 0 && sizeY != 2) || (sizeZ != 0
                && sizeZ != 2)) return false;

        // Halving each span finds the middle block; with the example above the center is (1,0,1),
        // and the zero-span axis stays at min.
        var center = min.offset(sizeX / 2, sizeY / 2, sizeZ / 2);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            // Every position must be loaded and hold a valid bridge block entity, with the ring
            // block only at the center and link blocks at the other eight; one miss rejects the
            // whole shape.
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(
                        pos
                    ) instanceof QuantumBridgeBlockEntity part) || !part.isValid()
                || !level.getBlockState(pos).is(pos.equals(center) ? AEBlocks.QUANTUM_RING.block() : AEBlocks.QUANTUM_LINK.block()))
                return false;
        }
        return true;
    }

    public void updateStatus(boolean updateGrid) {
        // Returns early while already updating, while destroy runs, or after destruction, so calls
        // triggered by connection changes cannot re-enter.
        if (updating || destroying || isDestroyed()) return;
        updating = true;
        try {
            if (endpoints == null) {
                List<Endpoint> endpoints = new ArrayList<>(8);
                getBlockEntities().forEachRemaining(part -> {
                    // The center ring gets no endpoint, so at most eight endpoints exist.
                    if (part != getCenter()) endpoints.add(new Endpoint(this, part));
                });
                this.endpoints = List.copyOf(endpoints);
            }
            // Releasing stale claims first frees their slots before any claims run, and all claims
            // finish before any endpoint looks for its opposite-sign peer.
            for (var endpoint : endpoints) endpoint.releaseChangedFrequency();
            for (var endpoint : endpoints) endpoint.claimFrequency();
            for (var endpoint : endpoints) endpoint.connect();
        } finally {
            updating = false;
        }
    }

    @Override
    public void destroy() {
        if (destroying || isDestroyed()) return;
        destroying = true;
        try {
            // Claims and connections are dropped before the base teardown so no registry slot
            // still points at an endpoint of a destroyed structure.
            if (endpoints != null) endpoints.forEach(Endpoint::release);
            super.destroy();
        } finally {
            // Cleared in finally so the flag and list reset even if a release or the base destroy
            // throws.
            endpoints = null;
            destroying = false;
        }
    }

    private static QuantumClusterAccess access(QuantumCluster cluster) {
        return (QuantumClusterAccess) cluster;
    }

    /**
     * A one-block cluster whose bounds and center are a single link chamber, letting that chamber
     * register in the bridge registry and hold its own connection apart from the structure.
     */
    private static final class Endpoint extends QuantumCluster {
        private final ReverseQuantumCluster structure;
        private final QuantumBridgeBlockEntity chamber;
        /**
         * Zero means no slot is claimed; otherwise it is the chamber frequency or its negation,
         * whichever slot claimFrequency got.
         */
        private long frequency;

        Endpoint(ReverseQuantumCluster structure, QuantumBridgeBlockEntity chamber) {
            super(chamber.getBlockPos(), chamber.getBlockPos());
            this.structure = structure;
            this.chamber = chamber;
            // Sets the base center so a peer that finds this endpoint in the registry reaches the
            // chamber and its grid node.
            access(this).amm$setCenter(chamber);
        }

        void releaseChangedFrequency() {
            // A claim is dropped when the chamber is gone or no longer carries the frequency the
            // claim was made for, ignoring the sign.
            if (frequency != 0L && (chamber.isRemoved() || Math.abs(frequency) != chamber.getQEFrequency())) release();
        }

        void claimFrequency() {
            if (frequency != 0L || chamber.isRemoved() || chamber.getLevel() == null) return;
            long source = chamber.getQEFrequency();
            // A chamber with no positive frequency takes no slot.
            if (source <= 0L) return;
            var bridges = Locatables.quantumNetworkBridges();
            var level = chamber.getLevel();
            // Take the negated slot when free, otherwise the plain one.
            if (bridges.get(level, -source) == null) frequency = -source;
            else if (bridges.get(level, source) == null) frequency = source;
            else return;
            // Mirrors the claim into the base fields so clusters reading this one through the
            // accessor see it registered on that frequency.
            access(this).amm$setFrequency(frequency);
            access(this).amm$setRegistered(true);
            bridges.register(level, frequency, this);
        }

        void connect() {
            var level = chamber.getLevel();
            if (frequency == 0L || level == null) return;
            var bridges = Locatables.quantumNetworkBridges();
            // Another cluster took this slot since the claim, so the claim is dropped instead of
            // connecting from a slot this endpoint no longer owns.
            if (bridges.get(level, frequency) != this) {
                release();
                return;
            }

            var located = bridges.get(level, -frequency);
            // The partner sits at the opposite sign: for a claim of -42 it is looked up at 42. It
            // may be any registered, live quantum cluster, but never an endpoint of this same
            // structure.
            if (!(located instanceof QuantumCluster peer) || peer.isDestroyed() || !access(peer).amm$isRegistered()
                || (peer instanceof Endpoint other && other.structure == structure)) {
                detach(this);
                return;
            }

            var peerChamber = peer.getCenter();
            // The peer's chamber must still exist and carry the same unsigned frequency, or the
            // pairing is stale.
            if (peerChamber == null || peerChamber.isRemoved() || peerChamber.getQEFrequency() != Math.abs(frequency)) {
                detach(this);
                return;
            }

            var ours = chamber.getGridNode();
            var theirs = peerChamber.getGridNode();
            // Both chambers need grid nodes, and identical nodes would make a connection from a
            // node to itself.
            if (ours == null || theirs == null || ours == theirs) {
                detach(this);
                return;
            }

            var current = access(this).amm$getConnection();
            var existing = current == null ? null : current.getConnection();
            // If the held connection already joins these two nodes in either order and is still on
            // our node, nothing changes.
            if (existing != null && (existing.a() == ours && existing.b() == theirs
                || existing.a() == theirs && existing.b() == ours) && ours.getConnections().contains(existing)) return;

            // Both sides drop their old links first, so neither keeps a wrapper for a connection
            // about to be replaced.
            detach(this);
            detach(peer);
            // Some other path already links the two nodes, so a second direct connection is not
            // created.
            if (alreadyConnected(ours, theirs)) return;
            var created = new ConnectionWrapper(GridHelper.createConnection(ours, theirs));
            access(this).amm$setConnection(created);
            // One wrapper is shared by both sides, so detaching either clears the connection seen
            // by the other.
            access(peer).amm$setConnection(created);
        }

        private static boolean alreadyConnected(IGridNode first, IGridNode second) {
            return first.getConnections().stream().anyMatch(connection -> connection.getOtherSide(first) == second);
        }

        void release() {
            var level = chamber.getLevel();
            var bridges = Locatables.quantumNetworkBridges();
            // Unregisters only if the slot still maps to this endpoint, leaving a slot that
            // another cluster has since taken untouched.
            if (frequency != 0L && level != null && bridges.get(level, frequency) == this)
                bridges.unregister(level, frequency);
            frequency = 0L;
            access(this).amm$setRegistered(false);
            access(this).amm$setFrequency(0L);
            detach(this);
        }

        private static void detach(QuantumCluster cluster) {
            var accessor = access(cluster);
            var wrapper = accessor.amm$getConnection();
            if (wrapper == null) return;
            accessor.amm$setConnection(null);
            var connection = wrapper.getConnection();
            if (connection == null) return;
            // Clearing the shared wrapper also hides the connection from the peer that holds the
            // same wrapper.
            wrapper.setConnection(null);
            // Destroys the connection only while a node still lists it, skipping one that is
            // already gone.
            if (connection.a().getConnections().contains(connection) || connection.b().getConnections().contains(
                connection
            )) connection.destroy();
        }
    }
}
