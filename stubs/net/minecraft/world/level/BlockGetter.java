// Stand-in for net.minecraft.world.level.BlockGetter (skeleton: members are added from the mod's callers).
package net.minecraft.world.level;

public class BlockGetter {
}
