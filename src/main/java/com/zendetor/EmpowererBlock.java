/*
 * Provides the empowerer machine, a MachineBlock whose EmpowererBlockEntity ticks on the server
 * through serverTicker with the AE_EMPOWERER type. No drop or menu handling is changed from the
 * parent.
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

/** Empowerer machine; its outputs leave relative to FACING. */
public final class EmpowererBlock extends MachineBlock implements EntityBlock {
    /**
     * Recreates the block from its properties alone.
     */
    private static final MapCodec<EmpowererBlock> CODEC = simpleCodec(EmpowererBlock::new);

    public EmpowererBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<EmpowererBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EmpowererBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // serverTicker receives the requested type, AE_EMPOWERER and the static serverTick, and
        // from these it chooses the ticker.
        return serverTicker(level, type, ModBlockEntities.AE_EMPOWERER.get(), EmpowererBlockEntity::serverTick);
    }
}
