// Stand-in for Mekanism's BlockBounding: the filler block of a multi-block machine, with its tile type.
package mekanism.common.block;

import mekanism.common.tile.TileEntityBoundingBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BlockBounding extends Block implements EntityBlock {
    private final BlockEntityType<TileEntityBoundingBlock> tileType;

    public BlockBounding(BlockBehaviour.Properties properties) {
        super(properties);
        this.tileType = BlockEntityType.Builder.of(
                (pos, state) -> new TileEntityBoundingBlock(getTileType(), pos, state), this).build(null);
    }

    /** Registered by the host under mekanism:bounding_block. */
    public BlockEntityType<TileEntityBoundingBlock> getTileType() {
        return tileType;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TileEntityBoundingBlock(tileType, pos, state);
    }
}
