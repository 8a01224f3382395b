// Stand-in for net.neoforged.neoforge.event.level.BlockEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event.level;

public class BlockEvent {
    public static class BreakEvent {
    }
}
