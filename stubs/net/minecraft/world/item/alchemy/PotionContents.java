// Stand-in for net.minecraft.world.item.alchemy.PotionContents (skeleton: members are added from the mod's callers).
package net.minecraft.world.item.alchemy;

public class PotionContents {
}
