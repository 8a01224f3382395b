// Stand-in for net.minecraft.core.BlockPos (skeleton: members are added from the mod's callers).
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {
    }
}
