// Stand-in for net.neoforged.neoforge.event.entity.living.MobSpawnEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event.entity.living;

public class MobSpawnEvent {
    public static class PositionCheck {
        public static class Result {
        }
    }
    public static class SpawnPlacementCheck {
        public static class Result {
        }
    }
}
