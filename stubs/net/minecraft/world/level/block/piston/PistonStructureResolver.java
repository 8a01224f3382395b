// Stand-in for net.minecraft.world.level.block.piston.PistonStructureResolver (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.block.piston;

public class PistonStructureResolver {
}
