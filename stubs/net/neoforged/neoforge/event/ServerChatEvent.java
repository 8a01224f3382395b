// Stand-in for net.neoforged.neoforge.event.ServerChatEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event;

public class ServerChatEvent {
}
