/*
 * Time crystal grower block: a MachineBlock with a RUNNING state flag and a
 * TimeCrystalGrowerBlockEntity that ticks on the server. On removal it first drops the item in
 * progress, and then the base drops the card and the slots.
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

/** Time crystal grower; RUNNING shows whether a crystal is growing. */
public final class TimeCrystalGrowerBlock extends MachineBlock implements EntityBlock {
    /**
     * RUNNING is a block state property, so flipping it swaps the state without dropping anything,
     * because onRemove sees the same block.
     */
    public static final BooleanProperty RUNNING = BooleanProperty.create("running");
    private static final MapCodec<TimeCrystalGrowerBlock> CODEC = simpleCodec(TimeCrystalGrowerBlock::new);

    public TimeCrystalGrowerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING keeps MachineBlock's NORTH default; placement builds on this default, so a newly
        // placed grower never shows as running.
        registerDefaultState(defaultBlockState().setValue(RUNNING, false));
    }

    @Override
    protected MapCodec<TimeCrystalGrowerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Without the super call, FACING would be missing from this block's states.
        builder.add(RUNNING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TimeCrystalGrowerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Any type other than AE_TIME_CRYSTAL_GROWER gets null, and the grower then never ticks.
        return serverTicker(level, type, ModBlockEntities.AE_TIME_CRYSTAL_GROWER.get(), TimeCrystalGrowerBlockEntity::serverTick);
    }

    @Override
    void dropContents(Level level, BlockPos pos, BlockEntity machine) {
        // The item being grown is held outside the inventory.
        if (machine instanceof TimeCrystalGrowerBlockEntity grower) {
            // takeWork hands over the growing item; drop does nothing if that item is empty and
            // splits it if its count exceeds a stack.
            drop(level, pos, grower.takeWork());
        }
        super.dropContents(level, pos, machine);
    }
}
