/*
 * Places a brewing machine whose block entity is an AEBrewingBlockEntity, ticked on the server
 * through MachineBlock's serverTicker helper with the registered AE_BREWING type. When the
 * machine's contents are dropped, the entity's pending crafting remainder is dropped first, and
 * the shared MachineBlock drops follow.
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

/** Brewing machine; its outputs leave relative to FACING. */
public final class AEBrewingBlock extends MachineBlock implements EntityBlock {
    /**
     * Built by simpleCodec from the properties constructor alone, and returned by codec() whenever
     * the block is serialized.
     */
    private static final MapCodec<AEBrewingBlock> CODEC = simpleCodec(AEBrewingBlock::new);

    public AEBrewingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<AEBrewingBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AEBrewingBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The requested type goes to serverTicker together with the AE_BREWING type and the static
        // serverTick method, and serverTicker chooses the ticker from them.
        return serverTicker(level, type, ModBlockEntities.AE_BREWING.get(), AEBrewingBlockEntity::serverTick);
    }

    @Override
    void dropContents(Level level, BlockPos pos, BlockEntity machine) {
        // The ingredient's crafting remainder still waiting to be returned drops too.
        if (machine instanceof AEBrewingBlockEntity brewing) {
            // Dropped before super, so this stack lands at the same position as the machine's
            // other contents.
            drop(level, pos, brewing.takePendingReturn());
        }
        super.dropContents(level, pos, machine);
    }
}
