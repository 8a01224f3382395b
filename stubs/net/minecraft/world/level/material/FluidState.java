// Stand-in for net.minecraft.world.level.material.FluidState (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.material;

public class FluidState {
}
