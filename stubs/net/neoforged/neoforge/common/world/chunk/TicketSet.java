// Stand-in for NeoForge's TicketSet: the packed chunk positions one owner forces, split by ticking.
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;

public record TicketSet(LongSet nonTicking, LongSet ticking) {
}
