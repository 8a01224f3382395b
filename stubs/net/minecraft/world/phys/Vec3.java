// Stand-in for net.minecraft.world.phys.Vec3 (skeleton: members are added from the mod's callers).
package net.minecraft.world.phys;

public class Vec3 {
}
