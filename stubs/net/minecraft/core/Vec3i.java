// Stand-in for net.minecraft.core.Vec3i (skeleton: members are added from the mod's callers).
package net.minecraft.core;

public class Vec3i {
}
