// Stand-in for net.minecraft.world.level.block.entity.BlockEntityType (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
    public static class Builder {
    }
}
