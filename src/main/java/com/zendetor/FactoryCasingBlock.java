/*
 * Frame casing block for the Factory that extends FactoryComponentBlock's states with a boolean
 * FORMED property, which starts false and is exposed through a codec built from the constructor.
 */
package com.zendetor;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Casing block of the Factory frame with a formed state. */
public final class FactoryCasingBlock extends FactoryComponentBlock {
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    public static final MapCodec<FactoryCasingBlock> CODEC =
            simpleCodec(FactoryCasingBlock::new);

    public FactoryCasingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state is unformed, so a newly placed casing shows as not part of a formed frame
        // until FORMED is set.
        registerDefaultState(defaultBlockState().setValue(FORMED, false));
    }

    @Override
    public MapCodec<FactoryCasingBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's properties are registered first and FORMED is added alongside them, so
        // states keep both.
        super.createBlockStateDefinition(builder);
        builder.add(FORMED);
    }
}
