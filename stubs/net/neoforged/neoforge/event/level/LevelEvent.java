// Stand-in for net.neoforged.neoforge.event.level.LevelEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event.level;

public class LevelEvent {
    public static class Unload {
    }
}
