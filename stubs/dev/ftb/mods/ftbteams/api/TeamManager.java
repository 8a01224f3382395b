// Stand-in for FTB Teams' TeamManager: teams by id and the team each player belongs to.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.event.PlayerChangedTeamEvent;
import dev.ftb.mods.ftbteams.api.event.PlayerLoggedInAfterTeamEvent;
import dev.ftb.mods.ftbteams.api.event.TeamEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class TeamManager {
    private final Map<UUID, Team> teams = new LinkedHashMap<>();
    private final Map<UUID, UUID> playerTeams = new LinkedHashMap<>();

    public Optional<Team> getTeamByID(UUID id) {
        return Optional.ofNullable(teams.get(id));
    }

    public Optional<Team> getTeamForPlayerID(UUID player) {
        UUID team = playerTeams.get(player);
        return team == null ? Optional.empty() : getTeamByID(team);
    }

    /** A player's own team, made on first use; a player starts in it. */
    public Team getPlayerTeam(UUID player) {
        Team personal = teams.get(player);
        if (personal == null) {
            personal = new Team(this, player, player);
            teams.put(player, personal);
            if (!playerTeams.containsKey(player)) {
                move(player, personal);
            }
        }
        return personal;
    }

    /** A new party team with the given owner as its first member. */
    public Team createParty(UUID owner) {
        getPlayerTeam(owner);
        Team party = new Team(this, UUID.randomUUID(), owner);
        teams.put(party.getId(), party);
        move(owner, party);
        return party;
    }

    /** Moves the player into the team (back to the player's own team when null). */
    public void joinTeam(UUID player, Team team) {
        move(player, team == null ? getPlayerTeam(player) : team);
    }

    /** The host calls this when a player logs in. */
    public void playerLoggedIn(ServerPlayer player) {
        Team team = getTeamForPlayerID(player.getUUID()).orElseGet(() -> getPlayerTeam(player.getUUID()));
        TeamEvent.PLAYER_LOGGED_IN.invoker().accept(new PlayerLoggedInAfterTeamEvent(team, player));
    }

    private void move(UUID player, Team next) {
        Team previous = getTeamForPlayerID(player).orElse(null);
        if (previous == next) {
            return;
        }
        if (previous != null) {
            previous.members().remove(player);
        }
        next.members().add(player);
        playerTeams.put(player, next.getId());
        TeamEvent.PLAYER_CHANGED.invoker().accept(new PlayerChangedTeamEvent(next, player));
    }

    boolean contains(Team team) {
        return teams.get(team.getId()) == team;
    }
}
