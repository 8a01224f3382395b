// Stand-in for net.minecraft.world.phys.HitResult (skeleton: members are added from the mod's callers).
package net.minecraft.world.phys;

public class HitResult {
    public static class Type {
    }
}
