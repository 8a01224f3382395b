// Stand-in for Modonomicon's StateMatcher: which block states a multiblock position accepts, and the one it shows.
package com.klikli_dev.modonomicon.api.multiblock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public interface StateMatcher {
    BlockState getDisplayedState();

    TriPredicate<BlockGetter, BlockPos, BlockState> getStatePredicate();

    /** False for positions (like air) that a built structure need not fill. */
    boolean countsTowardsTotalBlocks();

    static StateMatcher of(BlockState displayed, TriPredicate<BlockGetter, BlockPos, BlockState> predicate, boolean counts) {
        return new StateMatcher() {
            @Override
            public BlockState getDisplayedState() {
                return displayed;
            }

            @Override
            public TriPredicate<BlockGetter, BlockPos, BlockState> getStatePredicate() {
                return predicate;
            }

            @Override
            public boolean countsTowardsTotalBlocks() {
                return counts;
            }
        };
    }
}
