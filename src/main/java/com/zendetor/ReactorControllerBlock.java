/*
 * Reactor controller block. MachineBlock supplies facing, ownership, menu and drops. This class
 * adds a FORMED state flag and ties the block to a ReactorControllerBlockEntity that ticks on the
 * server through serverTicker.
 */
package com.zendetor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Controller of the reactor; FORMED shows whether its structure is complete. */
public final class ReactorControllerBlock extends ReactorComponentBlock implements EntityBlock {
    /**
     * FORMED is part of the block state, so changing it replaces the state; because the block
     * stays the same, onRemove keeps the entity and its contents.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    private static final MapCodec<ReactorControllerBlock> CODEC = simpleCodec(ReactorControllerBlock::new);

    public ReactorControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // This builds on MachineBlock's default, so FACING stays NORTH; placement also starts from
        // this default, so a new controller is always unformed.
        registerDefaultState(defaultBlockState().setValue(FORMED, false));
    }

    @Override
    protected MapCodec<ReactorControllerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // super adds FACING first; leaving that call out would remove FACING from this block's
        // states.
        builder.add(FORMED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ReactorControllerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A type other than AE_REACTORS_CONTROLLER gets null, and then the controller never ticks.
        return serverTicker(level, type, ModBlockEntities.AE_REACTORS_CONTROLLER.get(), ReactorControllerBlockEntity::serverTick);
    }
}
