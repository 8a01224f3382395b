// Stand-in for net.minecraft.world.level.material.Fluids (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.material;

public class Fluids {
}
