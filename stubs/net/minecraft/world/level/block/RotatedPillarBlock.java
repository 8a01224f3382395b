// Stand-in for net.minecraft.world.level.block.RotatedPillarBlock (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.block;

public class RotatedPillarBlock {
}
