/*
 * Provides the energizing orb machine, a MachineBlock whose AEEnergizingBlockEntity ticks on the
 * server through the shared serverTicker helper with the AE_ENERGIZING_ORB type. MachineBlock's
 * handling of dropped contents is left unchanged.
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

/** Energizing orb machine; its outputs leave relative to FACING. */
public final class AEEnergizingBlock extends MachineBlock implements EntityBlock {
    /**
     * Recreates the block from its properties alone, because there are no extra codec fields.
     */
    private static final MapCodec<AEEnergizingBlock> CODEC = simpleCodec(AEEnergizingBlock::new);

    public AEEnergizingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<AEEnergizingBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AEEnergizingBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Passes the requested type, this block's registered type and the static tick method to
        // serverTicker, which decides whether to return a ticker.
        return serverTicker(level, type, ModBlockEntities.AE_ENERGIZING_ORB.get(), AEEnergizingBlockEntity::serverTick);
    }
}
