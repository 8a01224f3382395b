// Stand-in for dev.ftb.mods.ftbquests.events.ClearFileCacheEvent (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbquests.events;

public class ClearFileCacheEvent {
}
