/*
 * Salvaging table block. It creates its block entity and runs that entity's server tick through
 * serverTicker. It also extends removal so that items still pending from automatic mode drop
 * before the inventory does.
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

/** Salvaging table; its outputs leave relative to FACING. */
public final class SalvagingTableBlock extends MachineBlock implements EntityBlock {
    /**
     * One codec serves every instance, because simpleCodec rebuilds the block from its properties
     * alone.
     */
    private static final MapCodec<SalvagingTableBlock> CODEC = simpleCodec(SalvagingTableBlock::new);

    public SalvagingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<SalvagingTableBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SalvagingTableBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The result is null unless the type is AE_SALVAGING_TABLE, so a mismatched registration
        // leaves the table without ticks.
        return serverTicker(level, type, ModBlockEntities.AE_SALVAGING_TABLE.get(), SalvagingTableBlockEntity::serverTick);
    }

    @Override
    void dropContents(Level level, BlockPos pos, BlockEntity machine) {
        // Products of automatic mode that the network has not taken yet.
        if (machine instanceof SalvagingTableBlockEntity table) {
            // takePending hands over the queued stacks, and drop splits any that exceed a max
            // stack.
            table.takePending().forEach(stack -> drop(level, pos, stack));
        }
        // The base then drops the multiplication card and every Container slot.
        super.dropContents(level, pos, machine);
    }
}
