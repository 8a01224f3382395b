// Stand-in for Mekanism's TileEntityBoundingBlock: a filler block that points at its main machine.
package mekanism.common.tile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only stores and saves the main position, while Mekanism's bounding tile also passes capability
 * queries on to the main machine.
 */
public class TileEntityBoundingBlock extends BlockEntity {
    private BlockPos mainPos;

    public TileEntityBoundingBlock(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BlockPos getMainPos() {
        return mainPos;
    }

    /** A null position unlinks the block; sendUpdate also tells clients. */
    public void setMainLocation(BlockPos pos, boolean sendUpdate) {
        this.mainPos = pos == null ? null : pos.immutable();
        setChanged();
        if (sendUpdate && level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (mainPos != null) {
            tag.putLong("main", mainPos.asLong());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        mainPos = tag.contains("main") ? BlockPos.of(tag.getLong("main")) : null;
    }
}
