/*
 * Sieve block and, through sealed inheritance, the base of HammerBlock. It creates a
 * SieveBlockEntity that ticks on the server. On removal it asks the sieve entity to drop the
 * results it still holds, and then the base drops the card and the slots.
 */
package com.zendetor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Sieve machine; the hammer shares its FACING and its drops, as their block entities share code. */
public sealed class SieveBlock extends MachineBlock implements EntityBlock permits HammerBlock {
    private static final MapCodec<SieveBlock> CODEC = simpleCodec(SieveBlock::new);

    public SieveBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SieveBlock> codec() {
        // The wildcard return type lets HammerBlock, the only permitted subclass, return a codec
        // of its own type.
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SieveBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A block whose entity type is not AE_SIEVE gets no ticker here.
        return serverTicker(level, type, ModBlockEntities.AE_SIEVE.get(), SieveBlockEntity::serverTick);
    }

    @Override
    void dropContents(Level level, BlockPos pos, BlockEntity machine) {
        // Results not yet placed in the inventory, including partial compaction batches.
        if (machine instanceof SieveBlockEntity sieve) {
            // dropPending takes no level or position, so the entity drops these items itself.
            sieve.dropPending();
        }
        super.dropContents(level, pos, machine);
    }
}
