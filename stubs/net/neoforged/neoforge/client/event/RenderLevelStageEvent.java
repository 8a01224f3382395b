// Stand-in for net.neoforged.neoforge.client.event.RenderLevelStageEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
    public static class Stage {
    }
}
