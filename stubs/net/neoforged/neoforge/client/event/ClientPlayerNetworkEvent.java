// Stand-in for net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class LoggingOut {
    }
}
