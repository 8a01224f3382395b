/*
 * Ties the latex extraction machine to its block entity: each placed block gets a
 * LatexExtractionProcessorBlockEntity whose serverTick runs on the server through MachineBlock's
 * shared ticker. Facing, ownership, menu and drops all come from MachineBlock.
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

/** Latex extraction machine; its outputs leave relative to FACING. */
public final class LatexExtractionProcessorBlock extends MachineBlock implements EntityBlock {
    /**
     * One codec serves every instance, because simpleCodec rebuilds the block from its properties
     * alone and the block has no other state to encode.
     */
    private static final MapCodec<LatexExtractionProcessorBlock> CODEC = simpleCodec(LatexExtractionProcessorBlock::new);

    public LatexExtractionProcessorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<LatexExtractionProcessorBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LatexExtractionProcessorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Any type other than AE_LATEX_EXTRACTION_PROCESSOR gets null here, so a mismatched
        // registration leaves the machine without ticks.
        return serverTicker(level, type, ModBlockEntities.AE_LATEX_EXTRACTION_PROCESSOR.get(), LatexExtractionProcessorBlockEntity::serverTick);
    }
}
