// Stand-in for net.minecraft.world.level.block.state.BlockState (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.block.state;

public class BlockState {
}
