// Stand-in for Minecraft's LevelAccessor: a level that can be changed and ticks blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    void scheduleTick(BlockPos pos, Block block, int delay);

    RandomSource getRandom();

    MinecraftServer getServer();

    long getGameTime();
}
