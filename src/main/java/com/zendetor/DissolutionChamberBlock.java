/*
 * Provides the dissolution chamber machine, a MachineBlock whose DissolutionChamberBlockEntity
 * ticks on the server through serverTicker. The registered type it is matched against is
 * AE_DISSOLUTION_CHAMBER_FRONT. Everything else comes from MachineBlock.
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

/** Dissolution chamber machine; its outputs leave relative to FACING. */
public final class DissolutionChamberBlock extends MachineBlock implements EntityBlock {
    /**
     * Built by simpleCodec from the properties constructor.
     */
    private static final MapCodec<DissolutionChamberBlock> CODEC = simpleCodec(DissolutionChamberBlock::new);

    public DissolutionChamberBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<DissolutionChamberBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DissolutionChamberBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The type given here must be the one registered for DissolutionChamberBlockEntity, or
        // serverTicker gets a mismatched pair.
        return serverTicker(level, type, ModBlockEntities.AE_DISSOLUTION_CHAMBER_FRONT.get(), DissolutionChamberBlockEntity::serverTick);
    }
}
