// Stand-in for Mekanism's TileEntityMekanism: a machine tile with users, an owner and upgrade data.
package mekanism.common.tile.base;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import mekanism.api.security.ISecurityObject;
import mekanism.api.security.SecurityMode;
import mekanism.common.block.attribute.Attribute;
import mekanism.common.block.attribute.AttributeHasBounding;
import mekanism.common.tile.TileEntityBoundingBlock;
import mekanism.common.upgrade.IUpgradeData;
import mekanism.common.upgrade.MachineUpgradeData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileEntityMekanism extends BlockEntity implements ISecurityObject {
    /** Players that have this machine's screen open. */
    public final Set<Player> playersUsing = new HashSet<>();
    private UUID ownerUUID;
    private SecurityMode securityMode = SecurityMode.PUBLIC;

    public TileEntityMekanism(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
        setChanged();
    }

    @Override
    public SecurityMode getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(SecurityMode securityMode) {
        this.securityMode = securityMode;
        setChanged();
    }

    /** The machine's saved data, for the machine that replaces it. */
    public IUpgradeData getUpgradeData(HolderLookup.Provider registries) {
        return new MachineUpgradeData(saveWithoutMetadata(registries));
    }

    public void parseUpgradeData(HolderLookup.Provider registries, IUpgradeData data) {
        if (data instanceof MachineUpgradeData machine) {
            loadAdditional(machine.data().copy(), registries);
            setChanged();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (ownerUUID != null) {
            tag.putUUID("owner", ownerUUID);
        }
        tag.putString("security", securityMode.name());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ownerUUID = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        securityMode = tag.contains("security") ? SecurityMode.valueOf(tag.getString("security")) : SecurityMode.PUBLIC;
    }

    /** Points the machine's bounding blocks at it again. */
    public void resyncMasterToBounding() {
        AttributeHasBounding bounding = Attribute.get(getBlockState(), AttributeHasBounding.class);
        if (bounding == null || level == null) {
            return;
        }
        for (BlockPos pos : bounding.positions(worldPosition)) {
            if (level.getBlockEntity(pos) instanceof TileEntityBoundingBlock part) {
                part.setMainLocation(worldPosition, true);
            }
        }
    }

    public void sendUpdatePacket() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Capabilities are asked again after this. */
    public void invalidateCapabilitiesFull() {
        if (level != null) {
            level.invalidateCapabilities(worldPosition);
        }
    }
}
