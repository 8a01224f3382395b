// Stand-in for net.neoforged.neoforge.event.level.PistonEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event.level;

public class PistonEvent {
    public static class Pre {
    }
}
