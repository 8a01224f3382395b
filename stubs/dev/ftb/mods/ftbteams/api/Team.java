// Stand-in for FTB Teams' Team: an id, an owner and a member set (a player's own team or a party).
package dev.ftb.mods.ftbteams.api;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class Team {
    private final TeamManager manager;
    private final UUID id;
    private final UUID owner;
    private final Set<UUID> members = new LinkedHashSet<>();

    Team(TeamManager manager, UUID id, UUID owner) {
        this.manager = manager;
        this.id = id;
        this.owner = owner;
    }

    public UUID getId() {
        return id;
    }

    public UUID getOwner() {
        return owner;
    }

    /** Still registered and not emptied. */
    public boolean isValid() {
        return manager.contains(this) && !members.isEmpty();
    }

    public Set<UUID> getMembers() {
        return Set.copyOf(members);
    }

    Set<UUID> members() {
        return members;
    }
}
