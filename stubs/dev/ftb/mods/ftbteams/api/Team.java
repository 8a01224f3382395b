// Stand-in for dev.ftb.mods.ftbteams.api.Team (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbteams.api;

public class Team {
}
