// Stand-in for dev.ftb.mods.ftbteams.api.event.TeamEvent (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbteams.api.event;

public class TeamEvent {
}
