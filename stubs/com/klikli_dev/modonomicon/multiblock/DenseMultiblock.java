// Stand-in for Modonomicon's DenseMultiblock: a structure given as layers of rows of characters, each naming a matcher.
package com.klikli_dev.modonomicon.multiblock;

import com.klikli_dev.modonomicon.api.multiblock.Multiblock;
import com.klikli_dev.modonomicon.api.multiblock.StateMatcher;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DenseMultiblock implements Multiblock, BlockAndTintGetter {
    /** Indexed [x][y][z]. */
    private final StateMatcher[][][] stateMatchers;
    private final Vec3i size;

    /**
     * pattern[layer][row] is a string with one character per x; layer 0 is the top layer and row the
     * z position. Every character must be a key of targets.
     */
    public DenseMultiblock(String[][] pattern, Map<Character, StateMatcher> targets) {
        int height = pattern.length, depth = pattern[0].length, width = pattern[0][0].length();
        size = new Vec3i(width, height, depth);
        stateMatchers = new StateMatcher[width][height][depth];
        for (int layer = 0; layer < height; layer++)
            for (int z = 0; z < depth; z++)
                for (int x = 0; x < width; x++) {
                    StateMatcher matcher = targets.get(pattern[layer][z].charAt(x));
                    if (matcher == null) throw new IllegalArgumentException("No matcher for " + pattern[layer][z].charAt(x));
                    stateMatchers[x][height - 1 - layer][z] = matcher;
                }
    }

    @Override
    public Vec3i getSize() {
        return size;
    }

    /** The displayed state of the position's matcher; air outside the structure. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (pos.getX() < 0 || pos.getY() < 0 || pos.getZ() < 0
                || pos.getX() >= size.getX() || pos.getY() >= size.getY() || pos.getZ() >= size.getZ())
            return Blocks.AIR.defaultBlockState();
        return stateMatchers[pos.getX()][pos.getY()][pos.getZ()].getDisplayedState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    @Override
    public int getHeight() {
        return size.getY();
    }

    @Override
    public int getMinBuildHeight() {
        return 0;
    }
}
