// Stand-in for NeoForge's TicketHelper: a controller's saved tickets in one level, read as a snapshot and removable.
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class TicketHelper {
    private final Map<BlockPos, TicketSet> blockTickets;
    private final Map<UUID, TicketSet> entityTickets;
    private final Map<BlockPos, TicketSet> blockView;
    private final Map<UUID, TicketSet> entityView;

    TicketHelper(Map<BlockPos, TicketSet> blockTickets, Map<UUID, TicketSet> entityTickets) {
        this.blockTickets = blockTickets;
        this.entityTickets = entityTickets;
        this.blockView = snapshot(blockTickets);
        this.entityView = snapshot(entityTickets);
    }

    private static <T> Map<T, TicketSet> snapshot(Map<T, TicketSet> tickets) {
        Map<T, TicketSet> copy = new LinkedHashMap<>();
        tickets.forEach((owner, set) -> copy.put(owner, new TicketSet(
                frozen(set.nonTicking()), frozen(set.ticking()))));
        return Collections.unmodifiableMap(copy);
    }

    /** The block-owned tickets as they were when validation started; removals below do not change this view. */
    public Map<BlockPos, TicketSet> getBlockTickets() {
        return blockView;
    }

    public Map<UUID, TicketSet> getEntityTickets() {
        return entityView;
    }

    public void removeTicket(BlockPos owner, long chunk, boolean ticking) {
        TicketController.change(blockTickets, owner, chunk, false, ticking);
    }

    public void removeAllTickets(BlockPos owner) {
        blockTickets.remove(owner);
    }

    public void removeAllTickets(UUID owner) {
        entityTickets.remove(owner);
    }

    private static LongSet frozen(LongSet set) {
        return LongSets.unmodifiable(new LongOpenHashSet(set));
    }
}
