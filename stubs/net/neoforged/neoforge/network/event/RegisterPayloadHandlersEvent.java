// Stand-in for net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
