// Stand-in for dev.ftb.mods.ftbquests.events.ObjectCompletedEvent (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbquests.events;

public class ObjectCompletedEvent {
}
