/*
 * Provides the factory's pattern store, a FactoryComponentBlock that creates a
 * FactoryPatternBlockEntity and does not override getTicker here.
 */
package com.zendetor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Pattern store of the factory; its block entity has no tick of its own. */
public final class FactoryPatternBlock extends FactoryComponentBlock implements EntityBlock {
    /**
     * Built by simpleCodec from the properties constructor.
     */
    private static final MapCodec<FactoryPatternBlock> CODEC = simpleCodec(FactoryPatternBlock::new);

    public FactoryPatternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<FactoryPatternBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Called for each placed pattern block, giving it its own FactoryPatternBlockEntity.
        return new FactoryPatternBlockEntity(pos, state);
    }
}
