// Stand-in for net.neoforged.neoforge.client.event.RegisterMenuScreensEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.event;

public class RegisterMenuScreensEvent {
}
