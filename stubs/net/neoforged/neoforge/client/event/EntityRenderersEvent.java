// Stand-in for net.neoforged.neoforge.client.event.EntityRenderersEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent {
    public static class RegisterRenderers {
    }
}
