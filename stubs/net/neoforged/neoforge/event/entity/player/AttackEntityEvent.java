// Stand-in for net.neoforged.neoforge.event.entity.player.AttackEntityEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event.entity.player;

public class AttackEntityEvent {
}
