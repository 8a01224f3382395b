// Stand-in for net.neoforged.neoforge.event.tick.LevelTickEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
    public static class Post {
    }
}
