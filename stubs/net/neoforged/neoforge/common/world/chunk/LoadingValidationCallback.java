// Stand-in for NeoForge's LoadingValidationCallback: told about a level's saved tickets so it can drop stale ones.
package net.neoforged.neoforge.common.world.chunk;

import net.minecraft.server.level.ServerLevel;

@FunctionalInterface
public interface LoadingValidationCallback {
    void validateTickets(ServerLevel level, TicketHelper ticketHelper);
}
