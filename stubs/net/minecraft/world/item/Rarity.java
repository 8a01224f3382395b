// Stand-in for net.minecraft.world.item.Rarity (skeleton: members are added from the mod's callers).
package net.minecraft.world.item;

public class Rarity {
}
