// Stand-in for net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.common.world.chunk;

public class RegisterTicketControllersEvent {
}
