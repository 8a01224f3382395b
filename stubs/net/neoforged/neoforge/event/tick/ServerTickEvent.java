// Stand-in for net.neoforged.neoforge.event.tick.ServerTickEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
    public static class Post {
    }
}
