// Stand-in for net.neoforged.neoforge.client.event.ModelEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.event;

public class ModelEvent {
    public static class RegisterGeometryLoaders {
    }
}
