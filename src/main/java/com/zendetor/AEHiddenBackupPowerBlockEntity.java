package com.zendetor;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.config.PowerUnit;
import appeng.api.ids.AEComponents;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.api.networking.events.GridPowerStorageStateChanged;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.IStorageMounts;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.power.HiddenPowerCell;
import com.zendetor.power.HiddenPowerEnergy;
import com.zendetor.power.HiddenPowerNetwork;
import com.zendetor.processing.MachineTime;

import java.util.Arrays;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The block entity behind the AE Hidden Backup Power machine.
 *
 * <p>
 * While it has a channel, it is a write-only {@link IAEPowerStorage} on the grid and mounts an insert-only storage for
 * hidden power. It then charges its AE buffer from the network and from the disk in its single slot.
 * </p>
 *
 * <p>
 * Without a channel, it acts as an isolated battery and pushes FE from the disk and the buffer to adjacent blocks.
 * </p>
 */
public final class AEHiddenBackupPowerBlockEntity extends BaseContainerBlockEntity
        implements IGridConnectedBlockEntity, IAEPowerStorage, WorldlyContainer, IStorageProvider, MachineTime.Target {
    /** Machine time state of this block entity. */
    private final MachineTime.State machineTime = new MachineTime.State();

    @Override
    public MachineTime.State machineTime() {
        return machineTime;
    }

    /** The backup power battery does not accept machine time. */
    @Override
    public boolean acceptsMachineTime() {
        return false;
    }

    /** Maximum FE exported through each face per tick. */
    public static final int FE_PER_FACE = 1_000_000;

    private NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
    private final HiddenPowerEnergy energy = new HiddenPowerEnergy(this::energyChanged);
    private StorageCell disk;
    private ItemStack diskStack = ItemStack.EMPTY;
    private boolean storageRefresh = true;
    private boolean energyRefresh = true;
    /**
     * Starts below any game time so the first output tick always clears the per-face counters.
     */
    private long outputTick = Long.MIN_VALUE;
    /**
     * Slots 0 to 5 are the faces by Direction ordinal and slot 6 is the internal port used for a
     * null side. The counters reset whenever the game time changes.
     */
    private final int[] exported = new int[7];
    /**
     * Set while pushAdjacent runs. Port.extractEnergy returns 0 while it is set, so a neighbour
     * that calls back into a port during receiveEnergy cannot pull energy mid-push.
     */
    private boolean pushing;
    private final IEnergyStorage[] ports = new IEnergyStorage[7];

    private final IManagedGridNode mainNode = GridHelper
            .createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setVisualRepresentation(ModBlocks.AE_HIDDEN_BACKUP_POWER.get())
            .addService(IAEPowerStorage.class, this)
            .addService(IStorageProvider.class, this);

    private final MEStorage hiddenInput = new MEStorage() {
        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            // Only hidden power is accepted, and only while connected. Other keys fall through to
            // other storages.
            if (amount <= 0 || !hasChannel() || !what.equals(HiddenPowerCell.key())) {
                return 0;
            }
            var current = disk();
            if (current == null) {
                return 0;
            }
            // Clamped so a cell reporting a negative value or more than was offered cannot make
            // the grid think too much was stored.
            long accepted = Math.clamp(current.insert(what, amount, mode, source), 0, amount);
            if (accepted > 0 && mode == Actionable.MODULATE) {
                // Each real insert is persisted at once, so the item stack always reflects the
                // disk's contents.
                flushDisk();
                setChanged();
            }
            return accepted;
        }

        @Override
        public Component getDescription() {
            return AEHiddenBackupPowerBlockEntity.this.getDisplayName();
        }
    };

    /** Creates the block entity and its FE ports. */
    public AEHiddenBackupPowerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_HIDDEN_BACKUP_POWER.get(), pos, state);
        for (int i = 0; i < ports.length; i++) {
            ports[i] = new Port(i);
        }
    }

    /** Returns this machine's AE energy buffer. */
    public HiddenPowerEnergy energy() {
        return energy;
    }

    /**
     * True while the main node meets its channel requirements; otherwise the machine works as an isolated battery.
     */
    public boolean hasChannel() {
        var node = mainNode.getNode();
        return node != null && node.meetsChannelRequirements();
    }

    /** Exposes the main AE2 node to the standard block-entity grid helpers. */
    @Override
    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    @Override
    public void saveChanges() {
        setChanged();
    }

    /** Requests a refresh because storage visibility and power state depend on the grid's reachability. */
    @Override
    public void onMainNodeStateChanged(IGridNodeListener.State reason) {
        // Only flags are set here. The storage update and power event are sent from serverTick.
        storageRefresh = true;
        energyRefresh = true;
    }

    private void energyChanged() {
        energyRefresh = true;
        setChanged();
    }

    /** Carries the block's owner onto the managed AE2 node. */
    @Override
    public void setOwner(Player player) {
        mainNode.setOwningPlayer(player);
    }

    /** Mounts an insert-only storage for hidden power at the lowest priority while the machine has a channel. */
    @Override
    public void mountInventories(IStorageMounts mounts) {
        if (hasChannel()) {
            // Lowest priority, so every other storage on the grid takes hidden power before this
            // disk.
            mounts.mount(hiddenInput, Integer.MIN_VALUE);
        }
    }

    private StorageCell disk() {
        var current = items.getFirst();
        // Reference comparison. Any new stack object in the slot flushes the old cell and builds a
        // new one. Resetting diskStack to EMPTY elsewhere forces this rebuild.
        if (current != diskStack) {
            flushDisk();
            diskStack = current;
            disk = current.isEmpty() ? null : StorageCells.getCellInventory(current, this::setChanged);
        }
        return disk;
    }

    /** Persists the backup disk into the block entity's current disk stack before NBT or disk swaps would observe it. */
    public void flushDisk() {
        if (disk != null) {
            disk.persist();
        }
    }

    /** Removes hidden power from the inserted disk. */
    public long extractDisk(long amount, Actionable mode) {
        var current = disk();
        if (current == null || amount <= 0) {
            return 0;
        }
        long removed = Math.clamp(
                current.extract(HiddenPowerCell.key(), amount, mode, IActionSource.ofMachine(this)),
                0,
                amount);
        if (removed > 0 && mode == Actionable.MODULATE) {
            flushDisk();
            setChanged();
        }
        return removed;
    }

    /** The container has a single disk slot. */
    @Override
    public int getContainerSize() {
        return 1;
    }

    /** Limits the slot to a single disk. */
    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        // Callers may read or mutate this list directly. Persist the cached StorageCell before exposing it.
        flushDisk();
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> value) {
        flushDisk();
        // Drops the cached cell after flushing, so the next disk() call reads the incoming list.
        disk = null;
        diskStack = ItemStack.EMPTY;
        items = value;
        storageRefresh = true;
    }

    @Override
    public ItemStack getItem(int index) {
        flushDisk();
        return items.get(index);
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        flushDisk();
        disk = null;
        diskStack = ItemStack.EMPTY;
        items.set(index, stack);
        storageRefresh = true;
        setChanged();
    }

    /** Only slot 0 accepts items, and only those the hidden power cell accepts. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == 0 && HiddenPowerCell.accepts(stack);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        flushDisk();
        var result = ContainerHelper.removeItem(items, slot, count);
        disk = null;
        diskStack = ItemStack.EMPTY;
        storageRefresh = true;
        setChanged();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        flushDisk();
        var result = ContainerHelper.takeItem(items, slot);
        disk = null;
        diskStack = ItemStack.EMPTY;
        storageRefresh = true;
        setChanged();
        return result;
    }

    @Override
    public void clearContent() {
        // Goes through setItem so the cell is flushed and the cache reset.
        setItem(0, ItemStack.EMPTY);
    }

    /** Hides the slot from all automation sides. */
    @Override
    public int[] getSlotsForFace(Direction side) {
        // No face exposes the slot, so hoppers and pipes cannot reach the disk.
        return new int[0];
    }

    /** Declares that the slot cannot be filled by automation. */
    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return false;
    }

    /** Declares that the slot cannot be emptied by automation. */
    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return false;
    }

    /** Returns this container's menu title. */
    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.ae2mm.ae_hidden_backup_power");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new AEHiddenBackupPowerMenu(id, inventory, this);
    }

    /** Refreshes grid state, then charges while connected or pushes FE to neighbours while isolated. */
    public void serverTick() {
        if (!MachineTime.enter(this)) {
            return;
        }
        if (level == null || level.isClientSide) {
            return;
        }
        if (storageRefresh) {
            // Cleared before the request, so a change raised during the call sets the flag again
            // for the next tick.
            storageRefresh = false;
            IStorageProvider.requestUpdate(mainNode);
        }
        if (energyRefresh) {
            energyRefresh = false;
            mainNode.ifPresent(grid -> grid.postEvent(new GridPowerStorageStateChanged(
                    this,
                    GridPowerStorageStateChanged.PowerEventType.RECEIVE_POWER)));
        }
        if (hasChannel()) {
            // While connected the machine only charges and never pushes FE.
            charge();
            return;
        }
        pushAdjacent();
    }

    private void charge() {
        var node = mainNode.getNode();
        if (node == null) {
            return;
        }
        // 64,000,000 AE is the buffer's capacity.
        double room = HiddenPowerEnergy.CAPACITY - energy.stored();
        if (room <= 0) {
            return;
        }
        var grid = node.getGrid();
        // The draw is given the AE value of one FE.
        var draw = energy.draw(Actionable.MODULATE, PowerUnit.FE.convertTo(PowerUnit.AE, 1));
        double fromNetwork = HiddenPowerNetwork.bypass(() -> draw.take(room, requested ->
                grid.getStorageService().getInventory().extract(
                        HiddenPowerCell.key(),
                        requested,
                        Actionable.MODULATE,
                        IActionSource.ofMachine(this))));
        energy.insert(fromNetwork, Actionable.MODULATE);
        // Room is recomputed after the network insert, so the disk only tops up what the network
        // left.
        double fromDisk = draw.take(HiddenPowerEnergy.CAPACITY - energy.stored(), requested ->
                extractDisk(requested, Actionable.MODULATE));
        energy.insert(fromDisk, Actionable.MODULATE);
    }

    private void beginOutputTick() {
        // With no level, time 0 is used, so the counters reset at most once until a level exists.
        long now = level == null ? 0 : level.getGameTime();
        if (now != outputTick) {
            outputTick = now;
            Arrays.fill(exported, 0);
        }
    }

    private int availableFE(int request) {
        double ratio = PowerUnit.FE.convertTo(PowerUnit.AE, 1);
        // Guards the division by ratio below.
        if (request <= 0 || !Double.isFinite(ratio) || ratio <= 0.0) {
            return 0;
        }
        long diskAmount = extractDisk(request, Actionable.SIMULATE);
        // Stored AE plus remainder, in whole FE. For example, 100.25 stored plus 0.5 remainder at
        // a ratio of 0.5 gives floor(100.75 / 0.5) = 201 FE.
        long aeAmount = (long) Math.floor((energy.stored() + energy.remainder()) / ratio);
        // Disk units count as FE one to one. For example, a request of 1000 with 300 on disk and
        // 2000 in the buffer gives min(1000, 300 + 1000) = 1000.
        return (int) Math.min(request, diskAmount + Math.min(request, aeAmount));
    }

    private int takeFE(int request, Actionable mode) {
        double ratio = PowerUnit.FE.convertTo(PowerUnit.AE, 1);
        int available = availableFE(request);
        if (mode == Actionable.SIMULATE) {
            return available;
        }
        // The disk is drained first, and the buffer covers only what the disk lacked.
        long fromDisk = extractDisk(available, mode);
        // Capped by what the buffer and remainder can still cover, so the buffer is never asked
        // for more than it holds.
        int missing = (int) Math.min(available - fromDisk, Math.floor((energy.stored() + energy.remainder()) / ratio));
        var draw = energy.draw(mode, ratio);
        // The extractor returns nothing, so this step only consumes the remainder and never
        // touches the disk or network.
        double fromRemainder = draw.take(missing * ratio, requested -> 0L);
        double fromBuffer = energy.extract(missing * ratio - fromRemainder, mode);
        // Buffer energy is converted back to FE and rounded to absorb floating-point error.
        return (int) fromDisk + (int) Math.round((fromRemainder + fromBuffer) / ratio);
    }

    private void pushAdjacent() {
        // Each face's budget is shared with pulls made through Port.extractEnergy in the same game
        // tick.
        beginOutputTick();
        if (pushing) {
            return;
        }
        pushing = true;
        try {
            for (var side : Direction.values()) {
                // Stops as soon as the block gains a channel. A neighbour's receive can change
                // grid state mid-loop.
                if (hasChannel()) {
                    return;
                }
                var targetPos = worldPosition.relative(side);
                // Unloaded neighbours are skipped rather than loaded.
                if (!level.hasChunkAt(targetPos)) {
                    continue;
                }
                var target = level.getCapability(Capabilities.EnergyStorage.BLOCK, targetPos, side.getOpposite());
                if (target == null || !target.canReceive()) {
                    continue;
                }
                int port = side.ordinal();
                int budget = FE_PER_FACE - exported[port];
                int offer = availableFE(budget);
                // The simulated answer is clamped to the offer, so an over-reporting target cannot
                // inflate the amount taken.
                int planned = Math.clamp(target.receiveEnergy(offer, true), 0, offer);
                if (planned <= 0) {
                    continue;
                }
                // Energy is removed before the real transfer, and the finally block returns
                // whatever the target did not accept, even if receiveEnergy throws.
                int taken = takeFE(planned, Actionable.MODULATE);
                exported[port] += taken;
                int accepted = 0;
                try {
                    accepted = Math.clamp(target.receiveEnergy(taken, false), 0, taken);
                } finally {
                    int refund = taken - accepted;
                    // The face counter counts only energy that actually left.
                    exported[port] -= refund;
                    if (refund > 0) {
                        refundFE(refund);
                    }
                }
            }
        } finally {
            pushing = false;
        }
    }

    private void refundFE(int amount) {
        var current = disk();
        // The disk is refilled first, and the rest goes back into the AE buffer.
        long restored = current == null ? 0 : Math.clamp(
                current.insert(HiddenPowerCell.key(), amount, Actionable.MODULATE, IActionSource.ofMachine(this)),
                0,
                amount);
        if (restored > 0) {
            flushDisk();
        }
        double left = energy.insert(PowerUnit.FE.convertTo(PowerUnit.AE, amount - restored), Actionable.MODULATE);
        if (left > 0) {
            // Anything the full buffer rejects is kept in the remainder, so refunds never lose
            // energy.
            energy.load(energy.stored(), energy.remainder() + left);
        }
        energyChanged();
    }

    /** Returns the FE port for the given side; a null side gets the internal port. */
    public IEnergyStorage getForgeEnergyStorage(Direction side) {
        return ports[side == null ? 6 : side.ordinal()];
    }

    private final class Port implements IEnergyStorage {
        private final int face;

        private Port(int face) {
            this.face = face;
        }

        @Override
        public int receiveEnergy(int offered, boolean simulate) {
            double ratio = PowerUnit.FE.convertTo(PowerUnit.AE, 1);
            if (offered <= 0 || !Double.isFinite(ratio) || ratio <= 0.0) {
                return 0;
            }
            // Limited to whole FE that fit in the free room. For example, 1,000 AE free at a ratio
            // of 0.5 accepts at most 2,000 FE.
            int accepted = (int) Math.min(offered, Math.floor((HiddenPowerEnergy.CAPACITY - energy.stored()) / ratio));
            if (!simulate && accepted > 0) {
                energy.insert(accepted * ratio, Actionable.MODULATE);
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            // No pulls while connected or during this block's own push. The per-tick counters are
            // only touched after these checks.
            if (hasChannel() || pushing || amount <= 0) {
                return 0;
            }
            beginOutputTick();
            // The internal port can receive but never gives energy out.
            if (face == 6) {
                return 0;
            }
            int taken = takeFE(Math.min(amount, FE_PER_FACE - exported[face]),
                    simulate ? Actionable.SIMULATE : Actionable.MODULATE);
            if (!simulate) {
                exported[face] += taken;
            }
            return taken;
        }

        @Override
        public int getEnergyStored() {
            // Disk plus buffer, capped at Integer.MAX_VALUE.
            return availableFE(Integer.MAX_VALUE);
        }

        @Override
        public int getMaxEnergyStored() {
            // Never below the stored amount, since disk contents can exceed the buffer's capacity.
            return Math.max(getEnergyStored(), (int) Math.min(
                    Integer.MAX_VALUE, PowerUnit.AE.convertTo(PowerUnit.FE, HiddenPowerEnergy.CAPACITY)));
        }

        @Override
        public boolean canExtract() {
            return face != 6 && !hasChannel();
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    /** Accepts grid power into the buffer while connected; otherwise the whole amount is returned. */
    @Override
    public double injectAEPower(double amount, Actionable mode) {
        // Returning the full amount means nothing was accepted while isolated.
        return hasChannel() ? energy.insert(amount, mode) : amount;
    }

    /** The grid can never draw power from this buffer. */
    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        // Write-only: grid power flows in but is never drawn back out.
        return 0;
    }

    @Override
    public double getAECurrentPower() {
        return energy.stored();
    }

    @Override
    public double getAEMaxPower() {
        return HiddenPowerEnergy.CAPACITY;
    }

    @Override
    public boolean isAEPublicPowerStorage() {
        return true;
    }

    @Override
    public AccessRestriction getPowerFlow() {
        return AccessRestriction.WRITE;
    }

    @Override
    public int getPriority() {
        // Lowest priority, so the grid fills other power storages first.
        return Integer.MIN_VALUE;
    }

    /** Restores stored AE and its remainder from a block item. */
    public void restoreItemEnergy(ItemStack stack) {
        var data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The remainder sits in custom data. A missing key reads as 0.0.
        energy.load(stack.getOrDefault(AEComponents.STORED_ENERGY, 0.0), data.getDouble("HiddenPowerRemainderAE"));
        energyChanged();
    }

    /** Writes stored AE to the item, and any remainder into its custom data. */
    public void storeItemEnergy(ItemStack stack) {
        stack.set(AEComponents.STORED_ENERGY, energy.stored());
        // The remainder is written only when positive, so items without one carry no extra custom
        // data.
        if (energy.remainder() > 0) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack,
                    tag -> tag.putDouble("HiddenPowerRemainderAE", energy.remainder()));
        }
    }

    /** Creates the AE2 main node on the first tick after the block entity becomes eligible to join the grid. */
    @Override
    public void clearRemoved() {
        super.clearRemoved();
        GridHelper.onFirstTick(this, be -> {
            // Creates the node once, on the server, and only if the block entity was not removed
            // before its first tick.
            if (!be.isRemoved() && be.level != null && !be.level.isClientSide && !be.mainNode.isReady()) {
                be.mainNode.create(be.level, be.worldPosition);
            }
        });
    }

    /** Flushes the disk and tears down the AE node before the block entity is removed from the world. */
    @Override
    public void setRemoved() {
        // The disk is flushed before the node is torn down, so unsaved cell contents reach the
        // item stack.
        flushDisk();
        mainNode.destroy();
        super.setRemoved();
    }

    /** Flushes the disk and destroys the AE node when the chunk is unloaded. */
    @Override
    public void onChunkUnloaded() {
        flushDisk();
        mainNode.destroy();
        super.onChunkUnloaded();
    }

    /** Persists the machine's inventory, stored AE, and main-node state to its block entity NBT. */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Flushed before saving, so the saved stack holds the disk's current contents.
        flushDisk();
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putDouble("StoredAE", energy.stored());
        tag.putDouble("RemainderAE", energy.remainder());
        mainNode.saveToNBT(tag);
    }

    /** Restores the machine's inventory, stored AE, and main-node state from its block entity NBT. */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The cached cell is dropped without flushing, so the loaded stack becomes the only source
        // of disk contents.
        disk = null;
        diskStack = ItemStack.EMPTY;
        items = NonNullList.withSize(1, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        energy.load(tag.getDouble("StoredAE"), tag.getDouble("RemainderAE"));
        mainNode.loadFromNBT(tag);
        // Forces the next tick to republish storage mounts and power state for the loaded data.
        storageRefresh = true;
        energyRefresh = true;
    }
}
