// Stand-in for net.neoforged.neoforge.event.server.ServerStoppedEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent {
}
