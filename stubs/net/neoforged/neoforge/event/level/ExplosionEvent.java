// Stand-in for net.neoforged.neoforge.event.level.ExplosionEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
    public static class Detonate {
    }
}
