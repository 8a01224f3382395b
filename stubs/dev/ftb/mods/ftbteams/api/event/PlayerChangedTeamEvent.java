// Stand-in for FTB Teams' PlayerChangedTeamEvent: a player moved into another team.
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;

import java.util.UUID;

/**
 * This stub carries only the new team and the player id; FTB Teams' event also gives the previous
 * team.
 */
public class PlayerChangedTeamEvent extends TeamEvent {
    private final UUID playerId;

    public PlayerChangedTeamEvent(Team team, UUID playerId) {
        super(team);
        this.playerId = playerId;
    }

    public UUID getPlayerId() {
        return playerId;
    }
}
