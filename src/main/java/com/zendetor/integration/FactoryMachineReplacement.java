/*
 * Performs an in-place Mekanism tier upgrade in steps. prepare checks the block id, open
 * containers, the target block entity and the upgrade data type. It then snapshots the old machine
 * and loads the upgrade data into a detached new block entity, all without touching the world.
 * apply swaps the state and installs that entity, restore reinstates the old state from the
 * snapshot, and finish sends the resync and update packets after a successful apply.
 */
package com.zendetor.integration;

import com.zendetor.factory.FactoryTierUpgradePlan;

import mekanism.api.security.IBlockSecurityUtils;
import mekanism.common.tile.TileEntityBoundingBlock;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.upgrade.IUpgradeData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Replaces a Mekanism machine with its upgraded tier, keeping a snapshot of the old one for restoring. */
public final class FactoryMachineReplacement implements FactoryTierUpgradePlan.Replacement {
    private final ServerLevel level;
    private final BlockPos pos;
    private final BlockState before;
    private final BlockState after;
    /**
     * Full-metadata save of the old block entity, taken before any upgrade data moves. Only
     * restore reads it.
     */
    private final CompoundTag snapshot;
    /**
     * Created detached in prepare and only placed in the level by apply.
     */
    private final TileEntityMekanism upgraded;

    private FactoryMachineReplacement(ServerLevel level, BlockPos pos, BlockState before, BlockState after,
            CompoundTag snapshot, TileEntityMekanism upgraded) {
        this.level = level;
        this.pos = pos;
        this.before = before;
        this.after = after;
        this.snapshot = snapshot;
        this.upgraded = upgraded;
    }

    public static boolean accessible(ServerLevel level, BlockPos pos, Player player) {
        return IBlockSecurityUtils.INSTANCE.canAccessOrDisplayError(player, level, pos);
    }

    public static BlockPos boundingMaster(ServerLevel level, BlockPos pos) {
        // Resolves a bounding block to its main machine position. Any other block entity, or none,
        // gives null.
        return level.getBlockEntity(pos) instanceof TileEntityBoundingBlock bounding ? bounding.getMainPos() : null;
    }

    /** Build and verify the upgrade fully before the world mutates. */
    public static FactoryMachineReplacement prepare(ServerLevel level, FactoryTierUpgradePlan.Change change) {
        BlockState before = level.getBlockState(change.pos());
        // Rejects a stale plan: the block at the position must still have the id the change
        // expects to replace.
        if (!BuiltInRegistries.BLOCK.getKey(before.getBlock()).equals(change.before())) {
            return null;
        }
        // Refuses while any player has the machine open, and when the position holds no Mekanism
        // tile.
        if (!(level.getBlockEntity(change.pos()) instanceof TileEntityMekanism old) || !old.playersUsing.isEmpty()) {
            return null;
        }
        Block target = BuiltInRegistries.BLOCK.get(change.after());
        if (!(target instanceof EntityBlock factory)) {
            return null;
        }
        // The new state copies every property the old and new blocks share.
        BlockState after = target.withPropertiesOf(before);
        if (!(factory.newBlockEntity(change.pos(), after) instanceof TileEntityMekanism upgraded)) {
            return null;
        }
        IUpgradeData data = old.getUpgradeData(level.registryAccess());
        IUpgradeData expected = upgraded.getUpgradeData(level.registryAccess());
        // The old tier's data must be an instance of the class the new tier produces, so
        // parseUpgradeData receives a type it can read.
        if (data == null || expected == null || !expected.getClass().isInstance(data)) {
            return null;
        }
        // The snapshot is taken before parseUpgradeData, so restore rebuilds the machine as it was
        // before the transfer.
        CompoundTag snapshot = old.saveWithFullMetadata(level.registryAccess());
        upgraded.parseUpgradeData(level.registryAccess(), data);
        upgraded.setBlockState(after);
        return new FactoryMachineReplacement(level, change.pos(), before, after, snapshot, upgraded);
    }

    @Override
    public boolean apply() {
        // Compares the whole state. Any change since prepare makes apply refuse without touching
        // the world.
        if (!level.getBlockState(pos).equals(before)) {
            return false;
        }
        // Drop the old block entity before swapping the state, then install the prepared one.
        level.removeBlockEntity(pos);
        if (!level.setBlock(pos, after, Block.UPDATE_CLIENTS)) {
            return false;
        }
        // setBlock may have created a fresh block entity for the new state. Removing it lets the
        // prepared instance take its place.
        level.removeBlockEntity(pos);
        level.setBlockEntity(upgraded);
        upgraded.setChanged();
        // Succeeds only if the level now holds exactly the prepared instance, not some other
        // entity placed at that position.
        return level.getBlockEntity(pos) == upgraded;
    }

    @Override
    public void restore() {
        level.removeBlockEntity(pos);
        // The block is reset only when the state differs. If the old state cannot be placed back,
        // the method throws rather than leave a mismatched block entity.
        if (!level.getBlockState(pos).equals(before) && !level.setBlock(pos, before, Block.UPDATE_CLIENTS)) {
            throw new IllegalStateException("Failed restoring factory machine at " + pos);
        }
        // Rebuilds the old block entity from the snapshot against the old state. A null result
        // means it could not be loaded, and the method throws.
        BlockEntity restored = BlockEntity.loadStatic(pos, before, snapshot, level.registryAccess());
        if (restored == null) {
            throw new IllegalStateException("Missing factory machine snapshot at " + pos);
        }
        level.removeBlockEntity(pos);
        level.setBlockEntity(restored);
        restored.setChanged();
        level.sendBlockUpdated(pos, before, before, Block.UPDATE_ALL);
    }

    /**
     * Runs after a successful apply: it resyncs bounding blocks, pushes the tile's update packet,
     * invalidates cached capabilities and notifies clients of the state change.
     */
    public void finish() {
        upgraded.resyncMasterToBounding();
        upgraded.sendUpdatePacket();
        upgraded.invalidateCapabilitiesFull();
        level.sendBlockUpdated(pos, before, after, Block.UPDATE_ALL);
    }
}
