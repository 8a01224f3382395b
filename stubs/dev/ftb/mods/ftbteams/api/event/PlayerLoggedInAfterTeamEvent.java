// Stand-in for FTB Teams' PlayerLoggedInAfterTeamEvent: a player logged in and has a team.
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;

import net.minecraft.server.level.ServerPlayer;

public class PlayerLoggedInAfterTeamEvent extends TeamEvent {
    private final ServerPlayer player;

    public PlayerLoggedInAfterTeamEvent(Team team, ServerPlayer player) {
        super(team);
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
