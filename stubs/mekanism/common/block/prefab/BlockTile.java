// Stand-in for Mekanism's BlockTile: a Mekanism machine block (its attributes) whose tile is a TileEntityMekanism.
package mekanism.common.block.prefab;

import mekanism.common.block.interfaces.ITypeBlock;
import mekanism.common.content.blocktype.BlockType;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BlockTile extends Block implements EntityBlock, ITypeBlock {
    private final BlockType type;
    private final BlockEntityType<TileEntityMekanism> tileType;

    public BlockTile(BlockType type, BlockBehaviour.Properties properties) {
        super(properties);
        this.type = type;
        this.tileType = BlockEntityType.Builder.of(
                (pos, state) -> new TileEntityMekanism(getTileType(), pos, state), this).build(null);
    }

    @Override
    public BlockType getType() {
        return type;
    }

    /** Registered with the block, under the block's id. */
    public BlockEntityType<TileEntityMekanism> getTileType() {
        return tileType;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TileEntityMekanism(tileType, pos, state);
    }
}
