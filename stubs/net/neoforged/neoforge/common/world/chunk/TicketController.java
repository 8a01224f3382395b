// Stand-in for NeoForge's TicketController: keeps the chunks each owner forces, per level, and validates them on load.
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class TicketController {
    private static final List<TicketController> REGISTERED = new ArrayList<>();

    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    /** Level -> owner block -> tickets; entity owners are kept apart by UUID. */
    private final Map<ServerLevel, Map<BlockPos, TicketSet>> blockTickets = new WeakHashMap<>();
    private final Map<ServerLevel, Map<UUID, TicketSet>> entityTickets = new WeakHashMap<>();

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public ResourceLocation id() {
        return id;
    }

    /** Adds or removes a ticket of the owner block on chunk (chunkX, chunkZ); true when something changed. */
    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        // This stub only records the ticket in the controller's own maps and loads nothing, unlike
        // NeoForge, which also forces the chunk in the level; the host learns of it only through
        // isChunkForced.
        return change(blockTickets.computeIfAbsent(level, l -> new HashMap<>()), owner.immutable(),
                pack(chunkX, chunkZ), add, ticking);
    }

    /** The packed form new ChunkPos(long) reads: x in the low 32 bits, z in the high ones. */
    private static long pack(int chunkX, int chunkZ) {
        return (chunkX & 0xFFFFFFFFL) | (chunkZ & 0xFFFFFFFFL) << 32;
    }

    static <T> boolean change(Map<T, TicketSet> tickets, T owner, long chunk, boolean add, boolean ticking) {
        if (add) {
            TicketSet set = tickets.computeIfAbsent(owner, o -> new TicketSet(new LongOpenHashSet(), new LongOpenHashSet()));
            return (ticking ? set.ticking() : set.nonTicking()).add(chunk);
        }
        TicketSet set = tickets.get(owner);
        if (set == null) return false;
        boolean removed = (ticking ? set.ticking() : set.nonTicking()).remove(chunk);
        if (set.ticking().isEmpty() && set.nonTicking().isEmpty()) tickets.remove(owner);
        return removed;
    }

    /** Registration through RegisterTicketControllersEvent; ids must be unique. */
    static void register(TicketController controller) {
        synchronized (REGISTERED) {
            for (TicketController other : REGISTERED) {
                if (other.id.equals(controller.id)) throw new IllegalStateException("Duplicate ticket controller " + controller.id);
            }
            REGISTERED.add(controller);
        }
    }

    /** The registered controllers, in order. */
    public static List<TicketController> registered() {
        return List.copyOf(REGISTERED);
    }

    /** Host hook: the level's saved tickets were loaded, so every registered controller with a callback checks its own. */
    public static void validateLoadedTickets(ServerLevel level) {
        List<TicketController> controllers;
        synchronized (REGISTERED) {
            controllers = List.copyOf(REGISTERED);
        }
        for (TicketController controller : controllers) {
            if (controller.callback == null) continue;
            controller.callback.validateTickets(level, new TicketHelper(
                    controller.blockTickets.computeIfAbsent(level, l -> new HashMap<>()),
                    controller.entityTickets.computeIfAbsent(level, l -> new HashMap<>())));
        }
    }

    /** Host hook: whether any registered controller forces this chunk (packed x low, z high) in the level. */
    public static boolean isChunkForced(ServerLevel level, long chunk) {
        List<TicketController> controllers;
        synchronized (REGISTERED) {
            controllers = List.copyOf(REGISTERED);
        }
        for (TicketController controller : controllers) {
            for (Map<?, TicketSet> owners : List.of(controller.blockTickets.getOrDefault(level, Map.of()),
                    controller.entityTickets.getOrDefault(level, Map.of()))) {
                for (TicketSet set : owners.values()) {
                    if (set.ticking().contains(chunk) || set.nonTicking().contains(chunk)) return true;
                }
            }
        }
        return false;
    }
}
