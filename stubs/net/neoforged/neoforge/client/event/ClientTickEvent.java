// Stand-in for net.neoforged.neoforge.client.event.ClientTickEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.event;

public class ClientTickEvent {
    public static class Pre {
    }
}
