// Stand-in for Draconic Evolution's TileChaosCrystal: a chaos crystal block part; parts point at the root.
package com.brandon3055.draconicevolution.blocks.tileentity;

import com.brandon3055.brandonscore.lib.datamanager.ManagedBool;
import com.brandon3055.brandonscore.lib.datamanager.ManagedPos;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileChaosCrystal extends BlockEntity {
    /** The root crystal's position; unset on the root itself. */
    public final ManagedPos parentPos = new ManagedPos("parent_pos");
    /** Set once the crystal's guardian is defeated: only then may the crystal be broken for good. */
    public final ManagedBool defeated = new ManagedBool("guardian_defeated");

    public TileChaosCrystal(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** A player may break the crystal once its guardian is defeated, or in creative. */
    public boolean attemptingBreak(Player player) {
        return defeated.get() || player.getAbilities().instabuild;
    }

    /** The crystal was broken: one whose guardian is not defeated is put back. */
    public void detonate() {
        if (level == null || defeated.get()) return;
        level.setBlock(worldPosition, getBlockState(), 3);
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
