// Stand-in for net.neoforged.neoforge.event.entity.player.PlayerEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
    public static class HarvestCheck {
    }
    public static class PlayerLoggedInEvent {
    }
    public static class PlayerLoggedOutEvent {
    }
}
