// Stand-in for net.minecraft.world.item.alchemy.Potion (skeleton: members are added from the mod's callers).
package net.minecraft.world.item.alchemy;

public class Potion {
}
