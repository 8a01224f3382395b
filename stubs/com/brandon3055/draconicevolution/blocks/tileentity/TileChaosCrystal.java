// Stand-in for Draconic Evolution's TileChaosCrystal: a chaos crystal block part; parts point at the root.
package com.brandon3055.draconicevolution.blocks.tileentity;

import com.brandon3055.brandonscore.lib.datamanager.ManagedPos;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileChaosCrystal extends BlockEntity {
    /** The root crystal's position; unset on the root itself. */
    public final ManagedPos parentPos = new ManagedPos("parent_pos");

    public TileChaosCrystal(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        parentPos.save(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        parentPos.load(tag);
    }
}
