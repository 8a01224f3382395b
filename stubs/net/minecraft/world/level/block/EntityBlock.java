// Stand-in for net.minecraft.world.level.block.EntityBlock (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.block;

public interface EntityBlock {
}
