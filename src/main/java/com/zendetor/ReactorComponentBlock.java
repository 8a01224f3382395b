/*
 * Common parent that lets the reactor controller and pattern blocks share MachineBlock's facing,
 * ownership, menu and drop behaviour.
 */
package com.zendetor;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Base of the reactor blocks: controller and pattern store. FACING is the horizontal front; the
 * reactor structure is read relative to the controller's FACING.
 */
public abstract class ReactorComponentBlock extends MachineBlock {
    protected ReactorComponentBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Declared abstract again so that every reactor block must supply a codec typed to its own
     * class.
     */
    @Override
    protected abstract MapCodec<? extends ReactorComponentBlock> codec();
}
