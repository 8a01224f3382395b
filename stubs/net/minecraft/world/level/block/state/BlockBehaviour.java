// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    public static class Properties {
    }
}
