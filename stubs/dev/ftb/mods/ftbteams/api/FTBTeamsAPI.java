// Stand-in for dev.ftb.mods.ftbteams.api.FTBTeamsAPI (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbteams.api;

public class FTBTeamsAPI {
}
