// Stand-in for net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent {
}
