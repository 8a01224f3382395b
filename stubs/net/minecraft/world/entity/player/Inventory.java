// Stand-in for net.minecraft.world.entity.player.Inventory (skeleton: members are added from the mod's callers).
package net.minecraft.world.entity.player;

public class Inventory {
}
