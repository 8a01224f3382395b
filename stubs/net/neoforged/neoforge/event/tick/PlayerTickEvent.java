// Stand-in for net.neoforged.neoforge.event.tick.PlayerTickEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event.tick;

public class PlayerTickEvent {
    public static class Post {
    }
}
