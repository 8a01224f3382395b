/*
 * Shared abstract parent of the factory blocks; it adds nothing to MachineBlock except requiring
 * each subclass to supply its own codec.
 */
package com.zendetor;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Base of the factory blocks: casing, controller and pattern store. FACING is the horizontal
 * front; the factory structure is read relative to the controller's FACING.
 */
public abstract class FactoryComponentBlock extends MachineBlock {
    protected FactoryComponentBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Kept abstract so that every factory block declares its own codec.
     */
    @Override
    protected abstract MapCodec<? extends FactoryComponentBlock> codec();
}
