/*
 * Provides the fishing machine, a MachineBlock whose AEFishBlockEntity ticks on the server through
 * serverTicker with the AE_FISH type. Its dropContents override drops every stack from the
 * entity's paidDrops and then lets MachineBlock drop the remaining contents.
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

/** Fishing machine; its outputs leave relative to FACING. */
public final class AEFishBlock extends MachineBlock implements EntityBlock {
    /**
     * Built by simpleCodec from the properties constructor.
     */
    private static final MapCodec<AEFishBlock> CODEC = simpleCodec(AEFishBlock::new);

    public AEFishBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<AEFishBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AEFishBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // serverTicker receives the requested type alongside AE_FISH and the static serverTick
        // method.
        return serverTicker(level, type, ModBlockEntities.AE_FISH.get(), AEFishBlockEntity::serverTick);
    }

    @Override
    void dropContents(Level level, BlockPos pos, BlockEntity machine) {
        // A catch already paid for but not yet delivered drops with the rest.
        if (machine instanceof AEFishBlockEntity fish) {
            // Each paid stack is dropped at the block's own position through the inherited drop
            // helper.
            fish.paidDrops().forEach(stack -> drop(level, pos, stack));
        }
        // super runs last, so the usual machine contents follow the pending catch.
        super.dropContents(level, pos, machine);
    }
}
