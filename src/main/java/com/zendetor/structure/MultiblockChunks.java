/*
 * Keeps multiblock chunks loaded. For each server level it holds a lease from each anchor block
 * position to the chunks its structure covers, backed by one ticking block ticket per chunk owned
 * by that anchor. Formation changes come in through factory, reactor, energyHub and
 * immersiveTower, which compute a footprint and call retain; the remove methods call release.
 * After a restart, restore rebuilds leases without a formation. validateRestored has the
 * controller re-check them once their chunks are loaded and drops leases nobody reclaimed. The
 * spawn listeners read the same per-chunk counts to refuse natural spawns.
 */
package com.zendetor.structure;

import com.zendetor.EnergyHubOperations;
import com.zendetor.FactoryControllerBlockEntity;
import com.zendetor.ImmersiveTowerOperations;
import com.zendetor.MultiblockDisplayBlockEntity;
import com.zendetor.ReactorControllerBlockEntity;
import com.zendetor.factory.FactoryFormation;
import com.zendetor.factory.FactoryMachineTiers;
import com.zendetor.factory.FactoryStructure;
import com.zendetor.factory.FactoryStructures;
import com.zendetor.reactor.ReactorFormation;
import com.zendetor.reactor.ReactorStructure;
import com.zendetor.reactor.ReactorStructures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.common.world.chunk.TicketHelper;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Keeps every chunk occupied by a confirmed multiblock force-loaded with block tickets owned by its
 * controller, and blocks natural spawns inside those chunks.
 */
public final class MultiblockChunks {
    /**
     * Every ticket here belongs to this controller; restore receives its saved tickets when a
     * level's forced chunks are loaded.
     */
    private static final TicketController TICKETS = new TicketController(
            ResourceLocation.fromNamespaceAndPath("ae2mm", "multiblocks"),
            MultiblockChunks::restore);
    /**
     * Keyed by identity with one entry per loaded level; the unload listener drops it, so leases
     * do not outlive their level object.
     */
    private static final Map<ServerLevel, Coverage> LEVELS = new IdentityHashMap<>();

    private MultiblockChunks() {}

    /**
     * The ticket controller has to be registered on the mod bus through
     * RegisterTicketControllersEvent. Spawn listeners run at LOWEST priority so they see the
     * outcome of other listeners, and finalizeSpawn also receives events that were already
     * cancelled.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterTicketControllersEvent event) -> event.register(TICKETS));
        NeoForge.EVENT_BUS.addListener(MultiblockChunks::validateRestored);
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel() instanceof ServerLevel level) LEVELS.remove(level);
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MultiblockChunks::spawnPlacement);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MultiblockChunks::spawnPosition);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, MultiblockChunks::finalizeSpawn);
    }

    /**
     * The anchor is the world position of the definition's first controller offset, and it keys
     * the lease. A changed formation releases the old lease before retaining the new one, so if
     * both share an anchor every ticket is dropped and re-added. An unchanged formation goes
     * straight to retain, which returns early once an equal formation is stored.
     */
    public static void factory(Level level, FactoryFormation oldFormation, FactoryFormation newFormation) {
        if (!(level instanceof ServerLevel server) || oldFormation == null && newFormation == null) return;
        BlockPos anchor = FactoryStructure.definition().controllerOffsets().getFirst();
        if (oldFormation != null && !oldFormation.equals(newFormation))
            releaseValidated(server, oldFormation.position(anchor));
        if (newFormation != null)
            retain(server, newFormation.position(anchor), newFormation, MultiblockChunks::factoryFootprint);
    }

    public static void reactor(Level level, ReactorFormation oldFormation, ReactorFormation newFormation) {
        if (!(level instanceof ServerLevel server) || oldFormation == null && newFormation == null) return;
        BlockPos anchor = ReactorStructure.definition().controllerOffsets().getFirst();
        if (oldFormation != null && !oldFormation.equals(newFormation))
            releaseValidated(server, oldFormation.position(anchor));
        if (newFormation != null)
            retain(server, newFormation.position(anchor), newFormation, MultiblockChunks::reactorFootprint);
    }

    /**
     * No old formation is passed; retain diffs the lease stored at the formation's anchor against
     * the new footprint.
     */
    public static void energyHub(ServerLevel level, EnergyHubFormation formation) {
        retain(level, formation.anchor(), formation, MultiblockChunks::energyHubFootprint);
    }

    public static void immersiveTower(ServerLevel level, ImmersiveTowerFormation formation) {
        retain(level, formation.anchor(), formation, MultiblockChunks::immersiveTowerFootprint);
    }

    public static void removeImmersiveTower(ServerLevel level, BlockPos anchor) {
        release(level, anchor);
    }

    public static void removeEnergyHub(ServerLevel level, BlockPos anchor) {
        release(level, anchor);
    }

    /**
     * A null formation falls back to the controller position as anchor. Plain release is used, so
     * even a restored lease still awaiting validation is dropped.
     */
    public static void removeFactoryController(Level level, BlockPos controller,
            FactoryFormation formation) {
        if (level instanceof ServerLevel server) {
            BlockPos anchor = formation == null ? controller
                    : formation.position(FactoryStructure.definition().controllerOffsets().getFirst());
            release(server, anchor);
        }
    }

    /** Whether the position is a machine slot of a factory whose chunks are held here. */
    public static boolean isFactoryMachine(ServerLevel level, BlockPos pos) {
        // The reference map answers quickly for positions outside every held chunk. For each
        // factory lease covering the chunk, the position becomes an unrotated offset by
        // subtracting the origin and rotating back by -quarterTurns. Restored leases carry no
        // formation and never match.
        Coverage coverage = LEVELS.get(level);
        if (coverage == null) return false;
        ChunkPos chunk = new ChunkPos(pos);
        if (!coverage.references.containsKey(chunk)) return false;
        for (Lease lease : coverage.owners.values())
            if (lease.formation() instanceof FactoryFormation factory
                    && lease.chunks().contains(chunk)
                    // Only a machine slot counts, not any block somewhere inside the factory footprint.
                    && FactoryMachineTiers.isMachineOffset(FactoryFormation.rotate(
                            pos.subtract(factory.origin()), -factory.quarterTurns())))
                return true;
        return false;
    }

    public static void removeReactorController(Level level, BlockPos controller,
            ReactorFormation formation) {
        if (level instanceof ServerLevel server) {
            BlockPos anchor = formation == null ? controller
                    : formation.position(ReactorStructure.definition().controllerOffsets().getFirst());
            release(server, anchor);
        }
    }

    /**
     * Optional pattern offsets are included, so their chunks stay loaded whether or not those
     * slots are filled.
     */
    static Set<ChunkPos> factoryFootprint(FactoryFormation formation) {
        FactoryStructure definition = FactoryStructure.definition();
        return footprint(Stream.concat(definition.cells().stream().map(FactoryStructure.Cell::offset),
                        definition.optionalPatternOffsets().stream()),
                formation::position);
    }

    static Set<ChunkPos> reactorFootprint(ReactorFormation formation) {
        return footprint(ReactorStructure.definition().cells().stream().map(ReactorStructure.Cell::offset),
                formation::position);
    }

    static Set<ChunkPos> energyHubFootprint(EnergyHubFormation formation) {
        return footprint(EnergyHubFormation.definition().cells().stream()
                        .map(MysticProjectionStructure.Cell::offset),
                formation::position);
    }

    static Set<ChunkPos> immersiveTowerFootprint(ImmersiveTowerFormation formation) {
        return footprint(ImmersiveTowerFormation.definition().cells().stream()
                        .map(MysticProjectionStructure.Cell::offset),
                formation::position);
    }

    /**
     * Each unrotated offset goes through the formation to a world block and then to its chunk,
     * with duplicates merged. Blocks at world x 16 to 47 give chunk x 1 and 2, since chunk x is
     * block x shifted right by four.
     */
    private static Set<ChunkPos> footprint(Stream<BlockPos> relativePositions,
            Function<BlockPos, BlockPos> position) {
        HashSet<ChunkPos> result = new HashSet<>();
        relativePositions.forEach(pos -> result.add(new ChunkPos(position.apply(pos))));
        return Set.copyOf(result);
    }

    /**
     * Only the chunk difference is touched. A chunk in both sets keeps its ticket, one only in
     * next gains a ticket, and one only in old loses it. A restored lease counts as old, so the
     * first real formation at its anchor takes it over and Coverage.put clears its restoring mark.
     */
    private static <F> void retain(ServerLevel level, BlockPos anchor, F formation,
            Function<F, Set<ChunkPos>> footprint) {
        Coverage coverage = LEVELS.computeIfAbsent(level, ignored -> new Coverage());
        Lease current = coverage.owners.get(anchor);
        if (current != null && formation.equals(current.formation())) return;

        Set<ChunkPos> next = footprint.apply(formation);
        Set<ChunkPos> old = current == null ? Set.of() : current.chunks();
        // Add the new chunks before removing the stale ones.
        for (ChunkPos chunk : next) if (!old.contains(chunk)) ticket(level, anchor, chunk, true);
        for (ChunkPos chunk : old) if (!next.contains(chunk)) ticket(level, anchor, chunk, false);
        coverage.put(anchor, new Lease(formation, next));
    }

    private static void releaseValidated(ServerLevel level, BlockPos anchor) {
        Coverage coverage = LEVELS.get(level);
        // Restored leases that still await validation are left to validateRestored.
        if (coverage == null || coverage.restoring.contains(anchor)) return;
        release(level, anchor);
    }

    /**
     * The lease is removed through Coverage.put before its tickets go, so counts and the restoring
     * set stay in step; an unknown level or anchor does nothing.
     */
    private static void release(ServerLevel level, BlockPos anchor) {
        Coverage coverage = LEVELS.get(level);
        if (coverage == null) return;
        Lease old = coverage.put(anchor, null);
        if (old != null)
            for (ChunkPos chunk : old.chunks()) ticket(level, anchor, chunk, false);
    }

    /**
     * The final true asks for ticking tickets. Removal passes the same flag, because saved tickets
     * are kept apart as ticking and non-ticking.
     */
    private static void ticket(ServerLevel level, BlockPos anchor, ChunkPos chunk, boolean add) {
        TICKETS.forceChunk(level, anchor, chunk.x, chunk.z, add, true);
    }

    /** Rebuilds leases from saved block tickets; they stay unvalidated until their controller is checked. */
    private static void restore(ServerLevel level, TicketHelper helper) {
        Coverage coverage = LEVELS.computeIfAbsent(level, ignored -> new Coverage());
        // Each saved block-ticket owner becomes a lease with a null formation, which Coverage.put
        // marks as restoring. releaseValidated then leaves it alone until validateRestored has
        // checked the controller.
        helper.getBlockTickets().forEach((anchor, tickets) -> {
            HashSet<ChunkPos> covered = new HashSet<>();
            for (long packed : tickets.ticking()) covered.add(new ChunkPos(packed));
            // A bad saved entry loses all its tickets instead of becoming a lease: an anchor
            // outside the build height, more than 25 chunks, or no ticking ticket on the anchor's
            // own chunk.
            if (level.isOutsideBuildHeight(anchor) || covered.size() > 25
                    || !covered.contains(new ChunkPos(anchor))) {
                helper.removeAllTickets(anchor);
                return;
            }
            // Only ticking tickets are kept.
            for (long packed : tickets.nonTicking()) helper.removeTicket(anchor, packed, false);
            coverage.put(anchor, new Lease(null, Set.copyOf(covered)));
        });
        // Only block tickets are used; any entity tickets are dropped.
        helper.getEntityTickets().keySet().forEach(helper::removeAllTickets);
    }

    private static void validateRestored(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Coverage coverage = LEVELS.get(level);
        if (coverage == null || coverage.restoring.isEmpty()) return;
        // Iterates a copy because refresh and release change restoring during the loop.
        for (BlockPos anchor : List.copyOf(coverage.restoring)) {
            Lease lease = coverage.owners.get(anchor);
            // A lease waits until getChunkNow returns every one of its chunks, so the controller
            // never checks its structure against unloaded blocks.
            if (lease == null || lease.formation() != null || lease.chunks().stream()
                    .anyMatch(chunk -> level.getChunkSource()
                            .getChunkNow(chunk.x, chunk.z) == null)) continue;
            // Once all chunks are loaded, let the controller re-check its structure; a lease it did
            // not claim is released.
            var controller = level.getBlockEntity(anchor);
            if (controller instanceof FactoryControllerBlockEntity factory) {
                FactoryStructures.refresh(factory);
            } else if (controller instanceof ReactorControllerBlockEntity reactor) {
                ReactorStructures.refresh(reactor);
            } else if (controller instanceof MultiblockDisplayBlockEntity display
                    && display.role() == MultiblockDisplayBlockEntity.Role.ENERGY_HUB_CONTROLLER) {
                EnergyHubOperations.refresh(level, display);
            } else if (controller instanceof MultiblockDisplayBlockEntity display
                    && display.role() == MultiblockDisplayBlockEntity.Role.IMMERSIVE_TOWER_CONTROLLER) {
                ImmersiveTowerOperations.refresh(level, display);
            }
            // Still restoring means no refresh retained this anchor with a formation. That
            // includes a block entity of another type or none at all, so those tickets are
            // dropped.
            if (coverage.restoring.contains(anchor)) release(level, anchor);
        }
    }

    /**
     * Refuses only NATURAL spawns, and only in chunks present in the reference map, meaning at
     * least one lease covers them.
     */
    static boolean blocksSpawn(MobSpawnType type, Coverage coverage, ChunkPos chunk) {
        return type == MobSpawnType.NATURAL && coverage != null && coverage.references.containsKey(chunk);
    }

    /**
     * The type test comes before the map lookup. The chunk of the checked block position decides,
     * and FAIL refuses placement.
     */
    private static void spawnPlacement(MobSpawnEvent.SpawnPlacementCheck event) {
        if (event.getSpawnType() != MobSpawnType.NATURAL) return;
        Coverage coverage = LEVELS.get(event.getLevel().getLevel());
        if (coverage != null && blocksSpawn(event.getSpawnType(), coverage,
                new ChunkPos(event.getPos())))
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
    }

    /**
     * Here the chunk of the entity being placed decides rather than a block position.
     */
    private static void spawnPosition(MobSpawnEvent.PositionCheck event) {
        if (event.getSpawnType() != MobSpawnType.NATURAL) return;
        Coverage coverage = LEVELS.get(event.getLevel().getLevel());
        if (coverage != null && blocksSpawn(event.getSpawnType(), coverage,
                event.getEntity().chunkPosition()))
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
    }

    /**
     * Last stage: it cancels natural spawns that passed the earlier checks, including ones another
     * listener already cancelled.
     */
    private static void finalizeSpawn(FinalizeSpawnEvent event) {
        if (event.getSpawnType() != MobSpawnType.NATURAL) return;
        Coverage coverage = LEVELS.get(event.getLevel().getLevel());
        if (coverage != null && blocksSpawn(event.getSpawnType(), coverage,
                event.getEntity().chunkPosition()))
            event.setSpawnCancelled(true);
    }

    /**
     * formation is null for a lease rebuilt from saved tickets; otherwise its equals decides
     * whether retain can return early. chunks is the set the tickets cover.
     */
    record Lease(Object formation, Set<ChunkPos> chunks) {}

    static final class Coverage {
        private final Map<BlockPos, Lease> owners = new HashMap<>();
        /**
         * Count of leases covering each chunk; an entry exists only while the count is at least
         * one.
         */
        private final Map<ChunkPos, Integer> references = new HashMap<>();
        private final Set<BlockPos> restoring = new HashSet<>();

        /**
         * The only writer of owners, so references and restoring follow every change. A null
         * replacement removes the lease. Old counts drop before new ones are added, so a chunk
         * shared by old and new ends unchanged. Two leases on one chunk give 2, releasing one
         * leaves 1, and releasing the other removes the entry because computeIfPresent drops a
         * null result.
         */
        Lease put(BlockPos anchor, Lease replacement) {
            Lease old = replacement == null
                    ? owners.remove(anchor) : owners.put(anchor, replacement);
            if (old != null) for (ChunkPos chunk : old.chunks())
                references.computeIfPresent(chunk,
                        (ignored, count) -> count == 1 ? null : count - 1);
            if (replacement != null) for (ChunkPos chunk : replacement.chunks())
                references.merge(chunk, 1, Integer::sum);
            if (replacement != null && replacement.formation() == null) restoring.add(anchor);
            else restoring.remove(anchor);
            return old;
        }
    }
}
