// Stand-in for Mekanism's AttributeHasBounding: a machine taller than one block, filled by bounding blocks.
package mekanism.common.block.attribute;

import java.util.List;

import mekanism.common.tile.TileEntityBoundingBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class AttributeHasBounding implements Attribute {
    public static final ResourceLocation BOUNDING_BLOCK = ResourceLocation.fromNamespaceAndPath("mekanism", "bounding_block");
    public static final AttributeHasBounding ABOVE_ONLY = new AttributeHasBounding(List.of(new BlockPos(0, 1, 0)));

    private final List<BlockPos> offsets;

    public AttributeHasBounding(List<BlockPos> offsets) {
        this.offsets = List.copyOf(offsets);
    }

    public List<BlockPos> positions(BlockPos machine) {
        return offsets.stream().map(machine::offset).toList();
    }

    /** Places mekanism:bounding_block at each offset and points it at the machine. */
    public void placeBoundingBlocks(Level level, BlockPos machine, BlockState state) {
        Block bounding = BuiltInRegistries.BLOCK.getOptional(BOUNDING_BLOCK).orElse(null);
        if (bounding == null) {
            return;
        }
        for (BlockPos pos : positions(machine)) {
            level.setBlock(pos, bounding.defaultBlockState(), Block.UPDATE_ALL);
            if (level.getBlockEntity(pos) instanceof TileEntityBoundingBlock part) {
                part.setMainLocation(machine, true);
            }
        }
    }
}
