/*
 * Provides the hammer machine by reusing SieveBlock's block behaviour while swapping in a
 * HammerBlockEntity and its own tick. Both newBlockEntity and getTicker are replaced, so they must
 * keep naming the same entity class and the AE_HAMMER type.
 */
package com.zendetor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Hammer machine: a sieve block with the hammer's block entity. */
public final class HammerBlock extends SieveBlock {
    /**
     * A separate codec is needed so that serialization recreates a HammerBlock, not a SieveBlock.
     */
    private static final MapCodec<HammerBlock> CODEC = simpleCodec(HammerBlock::new);

    public HammerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<HammerBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HammerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Matched against AE_HAMMER and the hammer's own serverTick instead of the sieve's.
        return serverTicker(level, type, ModBlockEntities.AE_HAMMER.get(), HammerBlockEntity::serverTick);
    }
}
