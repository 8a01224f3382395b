/*
 * Makes the multiblock display screen a machine block with its own block entity and server tick,
 * but replaces two MachineBlock hooks. The menu opens only when the display entity itself reports
 * one. Removal hands the entity to the energy hub and immersive tower operations before the
 * display drops its own items.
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

/** Display screen of the multiblock structures; FACING is the side the screen shows. */
public final class MultiblockDisplayBlock extends MachineBlock implements EntityBlock {
    private static final MapCodec<MultiblockDisplayBlock> CODEC = simpleCodec(MultiblockDisplayBlock::new);

    public MultiblockDisplayBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<MultiblockDisplayBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MultiblockDisplayBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return serverTicker(level, type, ModBlockEntities.AE_MULTIBLOCK_DISPLAY.get(), MultiblockDisplayBlockEntity::serverTick);
    }

    /**
     * Anything that is not a display entity gets no menu, so a click on it falls through to the
     * default block behaviour.
     */
    @Override
    boolean hasMenu(BlockEntity machine) {
        // A formed screen without a role shows nothing.
        return machine instanceof MultiblockDisplayBlockEntity display && display.hasMenu();
    }

    /**
     * There is no super call, so the display's own dropContents is the only drop path for this
     * block.
     */
    @Override
    void dropContents(Level level, BlockPos pos, BlockEntity machine) {
        // A removed screen first gives up its energy hub and immersive tower, then drops what it
        // holds. The display is not a container, so nothing is left for the base to drop.
        if (machine instanceof MultiblockDisplayBlockEntity display) {
            EnergyHubOperations.remove(display);
            ImmersiveTowerOperations.remove(display);
            // This runs last, after both structures have let go of the display.
            display.dropContents();
        }
    }
}
