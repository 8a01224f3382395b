// Stand-in for dev.ftb.mods.ftbquests.events.ClaimRewardEvent (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbquests.events;

public class ClaimRewardEvent {
    public static class GrantItem {
    }
    public static class Pre {
    }
}
