// Stand-in for net.minecraft.world.phys.AABB (skeleton: members are added from the mod's callers).
package net.minecraft.world.phys;

public class AABB {
}
