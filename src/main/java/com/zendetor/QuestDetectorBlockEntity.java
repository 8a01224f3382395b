/*
 * Joins an AE2 grid as a channel-requiring node exposed on all sides, and notifies
 * QuestDetectorSignals whenever its grid, connection or state changes, or when it is placed,
 * created or removed. setOwner records the placing player and, the first time only, draws a
 * placement order from QuestDetectorPlacement. Both values persist along with the auto-claim flag.
 * The node is created on the first server tick after load and destroyed once on chunk unload or
 * removal. The unloading flag prevents a second stop and makes connectedGrid return null
 * afterwards.
 */
package com.zendetor;

import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;
import appeng.api.util.AECableType;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.quests.QuestDetectorPlacement;
import com.zendetor.quests.QuestDetectorSignals;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Grid-connected block whose owner and placement order feed quest detection. */
public final class QuestDetectorBlockEntity extends BlockEntity implements IGridConnectedBlockEntity {
    /**
     * Save requests only mark the block dirty. Grid, connection and state changes all notify
     * QuestDetectorSignals.
     */
    private static final IGridNodeListener<QuestDetectorBlockEntity> LISTENER = new IGridNodeListener<>() {
        public void onSaveChanges(QuestDetectorBlockEntity owner, IGridNode node) { owner.setChanged(); }
        public void onGridChanged(QuestDetectorBlockEntity owner, IGridNode node) { QuestDetectorSignals.changed(owner); }
        public void onInWorldConnectionChanged(QuestDetectorBlockEntity owner, IGridNode node) { QuestDetectorSignals.changed(owner); }
        public void onStateChanged(QuestDetectorBlockEntity owner, IGridNode node, State state) { QuestDetectorSignals.changed(owner); }
    };

    /**
     * The node uses no idle power, and its data is saved under the tag name MainNode.
     */
    private final IManagedGridNode node = GridHelper.createManagedNode(this, LISTENER)
            .setTagName("MainNode").setInWorldNode(true).setFlags(GridFlags.REQUIRE_CHANNEL)
            .setExposedOnSides(EnumSet.allOf(Direction.class)).setIdlePowerUsage(0)
            .setVisualRepresentation(ModBlocks.AE_QUESTS_DETECTOR_ITEM.get());
    private UUID placedBy;
    private long placementOrder;
    private boolean autoClaim = true;
    /**
     * Set by stopNode and cleared again in onLoad.
     */
    private boolean unloading;

    public QuestDetectorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_QUESTS_DETECTOR.get(), pos, state);
    }

    /** Player who placed the detector and its server-wide placement order. */
    public UUID placedBy() { return placedBy; }
    public long placementOrder() { return placementOrder; }

    public boolean autoClaim() { return autoClaim; }
    public boolean toggleAutoClaim() { autoClaim = !autoClaim; setChanged(); return autoClaim; }

    public IGrid connectedGrid() {
        // Returns a grid only on the server, while the block is loaded and not removed, and while
        // the node has at least one connection. Otherwise it returns null.
        return !unloading && !isRemoved() && level instanceof ServerLevel && node.getNode() != null && !node.getNode().getConnections().isEmpty()
                ? node.getGrid() : null;
    }

    /**
     * Additionally requires the node to be active.
     */
    public IGrid activeGrid() { return node.isActive() ? connectedGrid() : null; }
    @Override public IManagedGridNode getMainNode() { return node; }
    public AECableType getCableConnectionType(Direction side) { return AECableType.SMART; }
    public void saveChanges() { setChanged(); }

    @Override
    public void setOwner(Player player) {
        IGridConnectedBlockEntity.super.setOwner(player);
        // The order is drawn only on the first owner assignment and only on the server. Later
        // calls replace placedBy but keep the existing order.
        if (placedBy == null && level instanceof ServerLevel server)
            placementOrder = QuestDetectorPlacement.next(server.getServer());
        placedBy = player.getUUID();
        setChanged();
        QuestDetectorSignals.changed(this);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        unloading = false;
        // Creation waits for the first tick. The checks run again because the block may have
        // unloaded or been removed by then, or the node may already be ready.
        if (level instanceof ServerLevel) GridHelper.onFirstTick(this, owner -> {
            if (!owner.unloading && !owner.isRemoved() && !owner.node.isReady()) {
                owner.node.create(owner.level, owner.worldPosition);
                QuestDetectorSignals.changed(owner);
            }
        });
    }

    @Override
    public void onChunkUnloaded() { stopNode(); super.onChunkUnloaded(); }

    @Override
    public void setRemoved() { stopNode(); super.setRemoved(); }

    private void stopNode() {
        // Block removal can also be followed by Minecraft's chunk-unload callback.
        if (unloading) return;
        // Set before signalling removal and destroying the node, so a following unload or removal
        // callback returns early.
        unloading = true;
        QuestDetectorSignals.removed(this);
        node.destroy();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (placedBy != null) tag.putUUID("PlacedBy", placedBy);
        tag.putLong("PlacementOrder", placementOrder);
        tag.putBoolean("AutoClaim", autoClaim);
        node.saveToNBT(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        placedBy = tag.hasUUID("PlacedBy") ? tag.getUUID("PlacedBy") : null;
        node.loadFromNBT(tag);
        // A missing tag reads as 0, and a negative stored order is raised to 0.
        placementOrder = Math.max(0, tag.getLong("PlacementOrder"));
        // A missing AutoClaim tag defaults to true, matching the field's initial value.
        autoClaim = !tag.contains("AutoClaim") || tag.getBoolean("AutoClaim");
    }
}
