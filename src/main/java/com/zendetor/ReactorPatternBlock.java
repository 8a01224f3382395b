/*
 * Pattern block of the reactor that holds a ReactorPatternBlockEntity. Menu opening and item drops
 * come entirely from MachineBlock, which drops the entity's slots when it is a Container.
 */
package com.zendetor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Pattern store of the reactor; its block entity has no tick of its own. */
public final class ReactorPatternBlock extends ReactorComponentBlock implements EntityBlock {
    private static final MapCodec<ReactorPatternBlock> CODEC = simpleCodec(ReactorPatternBlock::new);

    public ReactorPatternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<ReactorPatternBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed block gets a fresh entity; getTicker stays at EntityBlock's default, which
        // returns null.
        return new ReactorPatternBlockEntity(pos, state);
    }
}
