// Stand-in for net.minecraft.world.level.BlockAndTintGetter (skeleton: members are added from the mod's callers).
package net.minecraft.world.level;

public class BlockAndTintGetter {
}
