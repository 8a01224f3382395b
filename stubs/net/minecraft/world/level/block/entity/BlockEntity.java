// Stand-in for net.minecraft.world.level.block.entity.BlockEntity (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
