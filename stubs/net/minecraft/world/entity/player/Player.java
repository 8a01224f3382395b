// Stand-in for net.minecraft.world.entity.player.Player (skeleton: members are added from the mod's callers).
package net.minecraft.world.entity.player;

public class Player {
}
