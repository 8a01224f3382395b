// Stand-in for net.neoforged.neoforge.client.event.InputEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
}
