// Stand-in for net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event.entity.living;

public class FinalizeSpawnEvent {
}
