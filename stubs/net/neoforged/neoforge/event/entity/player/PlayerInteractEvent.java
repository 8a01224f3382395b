// Stand-in for net.neoforged.neoforge.event.entity.player.PlayerInteractEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent {
    public static class LeftClickBlock {
        public static class Action {
        }
    }
    public static class RightClickBlock {
    }
}
