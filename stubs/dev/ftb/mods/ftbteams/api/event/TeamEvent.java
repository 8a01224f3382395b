// Stand-in for FTB Teams' TeamEvent: the team events and their listener lists.
package dev.ftb.mods.ftbteams.api.event;

import dev.architectury.event.Event;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.function.Consumer;

public class TeamEvent {
    /**
     * Only two events here; FTB Teams' TeamEvent also defines others, such as team creation.
     */
    public static final Event<Consumer<PlayerChangedTeamEvent>> PLAYER_CHANGED =
            new Event<>(listeners -> event -> listeners.forEach(l -> l.accept(event)));
    public static final Event<Consumer<PlayerLoggedInAfterTeamEvent>> PLAYER_LOGGED_IN =
            new Event<>(listeners -> event -> listeners.forEach(l -> l.accept(event)));

    private final Team team;

    public TeamEvent(Team team) {
        this.team = team;
    }

    public Team getTeam() {
        return team;
    }
}
