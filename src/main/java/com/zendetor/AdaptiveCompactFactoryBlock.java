/*
 * Provides the adaptive compact factory, a MachineBlock with an extra ONLINE state property that
 * starts false. Its AdaptiveCompactFactoryBlockEntity ticks on the server through serverTicker.
 * The entity chooses its own menu when MachineBlock asks this block to open one. When the
 * machine's contents are dropped, the entity hands back its extra stacks ahead of the shared
 * MachineBlock drops.
 */
package com.zendetor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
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

/** Adaptive compact factory; ONLINE shows whether its grid node is connected and active. */
public final class AdaptiveCompactFactoryBlock extends MachineBlock implements EntityBlock {
    public static final BooleanProperty ONLINE = BooleanProperty.create("online");
    /**
     * Built by simpleCodec from the properties constructor.
     */
    private static final MapCodec<AdaptiveCompactFactoryBlock> CODEC = simpleCodec(AdaptiveCompactFactoryBlock::new);

    public AdaptiveCompactFactoryBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is read after super has built the state definition, so ONLINE exists
        // there; the default shows offline until something sets ONLINE.
        registerDefaultState(defaultBlockState().setValue(ONLINE, false));
    }

    @Override
    protected MapCodec<AdaptiveCompactFactoryBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // super adds the parent's properties first, and ONLINE is appended to the same builder.
        builder.add(ONLINE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AdaptiveCompactFactoryBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // serverTicker gets the AE_ADAPTIVE_COMPACT_FACTORY type and the entity's static tick
        // method.
        return serverTicker(level, type, ModBlockEntities.AE_ADAPTIVE_COMPACT_FACTORY.get(), AdaptiveCompactFactoryBlockEntity::serverTick);
    }

    @Override
    void openMenu(BlockEntity machine, Player player) {
        // The factory picks its menu: the fusion menu, or the factory menu that reads the position
        // from the open buffer.
        ((AdaptiveCompactFactoryBlockEntity) machine).openMachineMenu(player);
    }

    @Override
    void dropContents(Level level, BlockPos pos, BlockEntity machine) {
        // The multiplication card and overflow, fusion slots and reserved work items; this also
        // releases the work's quota.
        if (machine instanceof AdaptiveCompactFactoryBlockEntity factory) {
            // Each returned stack is dropped at the block's position with the inherited drop
            // helper.
            factory.takeExtraDrops().forEach(stack -> drop(level, pos, stack));
        }
        // super drops the regular machine contents after the extras.
        super.dropContents(level, pos, machine);
    }
}
