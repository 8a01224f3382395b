/*
 * A pillar block oriented along an axis that does not block light: skylight passes straight down
 * through it, and neighbouring faces get no ambient-occlusion darkening.
 */
package com.zendetor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class ReactorFuelRodBlock extends RotatedPillarBlock {
    /**
     * Codec used for the block's serialization, built from the properties-only constructor.
     */
    public static final MapCodec<ReactorFuelRodBlock> CODEC = simpleCodec(ReactorFuelRodBlock::new);

    public ReactorFuelRodBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<? extends ReactorFuelRodBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }
}
