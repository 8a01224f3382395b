/*
 * Joins an AE2 grid as a node that uses a channel, fills its own AE power buffer from the grid
 * each tick and holds owner-editable settings: a threshold and the protection and collect flags.
 * Item batches handed to retain are queued in pending and pushed into the grid's storage by
 * flushPending once the block is operational; fits lets a caller check in advance that the grid
 * inventory can take a batch. The block registers with ProtectionService on every server tick and
 * is removed from it on removal or chunk unload. Saved entries that cannot be read back as item
 * keys are kept as raw NBT in unresolved, retried at flush time and written out again on save.
 */
package com.zendetor;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.dissolution.DissolutionCharging;
import com.zendetor.factory.FactoryAmounts;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.processing.MachineTime;
import com.zendetor.protection.ProtectionEnergy;
import com.zendetor.protection.ProtectionService;
import com.zendetor.protection.ProtectionStorage;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class AEContainerProtectionBlockEntity extends BlockEntity implements MenuProvider,
        IGridConnectedBlockEntity, IAEPowerStorage, MachineTime.Target {
    private final MachineTime.State machineTime = new MachineTime.State();

    @Override public MachineTime.State machineTime() { return machineTime; }

    @Override public boolean acceptsMachineTime() { return false; }

    private UUID owner;
    private long threshold = 1024L;
    private boolean protection = true;
    private boolean collect;
    private boolean working;
    /**
     * Insertion-ordered amounts still owed to grid storage; merges use Math::addExact, so a sum
     * past Long.MAX_VALUE throws ArithmeticException instead of wrapping.
     */
    private final Map<AEItemKey, Long> pending = new LinkedHashMap<>();
    /**
     * Raw saved entries that did not load as an all-AEItemKey map; they are kept so a save does
     * not drop them, and flushPending tries them again.
     */
    private ListTag unresolved = new ListTag();
    private final ProtectionEnergy energy = new ProtectionEnergy(this::setChanged);
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    /**
     * The node needs a channel, is exposed on every side, draws no idle power and offers this
     * block as an IAEPowerStorage service, so grid power calls reach the private energy buffer.
     */
    private final IManagedGridNode mainNode = GridHelper
            .createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0.0d)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setVisualRepresentation(ModBlocks.AE_CONTAINER_PROTECTION.get())
            .addService(IAEPowerStorage.class, this);

    public AEContainerProtectionBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_CONTAINER_PROTECTION.get(), pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.ae2mm.ae_container_protection");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new AEContainerProtectionMenu(id, inventory, this);
    }

    public UUID owner() { return owner; }
    public long threshold() { return threshold; }
    public boolean protection() { return protection; }
    public boolean collect() { return collect; }
    /**
     * While either queue is non-empty, fits refuses new batches, so older items are always
     * delivered first.
     */
    public boolean hasPending() { return !pending.isEmpty() || !unresolved.isEmpty(); }
    /**
     * With no owner set, nobody can edit.
     */
    public boolean canEdit(Player player) {
        return owner != null && owner.equals(player.getUUID()) && !player.isSpectator();
    }

    @Override
    public void setOwner(Player player) {
        owner = player.getUUID();
        mainNode.setOwningPlayer(player);
        setChanged();
    }

    public void threshold(long value) {
        // Negative and unchanged values are ignored, so setChanged is not called for nothing.
        if (value < 0 || threshold == value) return;
        threshold = value;
        setChanged();
    }

    public void toggleProtection() {
        protection = !protection;
        setChanged();
    }

    public void toggleCollection() {
        collect = !collect;
        setChanged();
    }

    /**
     * The working flag comes from the last tick's upkeep payment; the block must also still be the
     * live block entity at its position in a loaded chunk, with an active node and more than a
     * negligible amount of buffered power.
     */
    public boolean operational() {
        return working && !isRemoved() && level instanceof ServerLevel server
                && server.hasChunkAt(worldPosition)
                && server.getBlockEntity(worldPosition) == this
                && mainNode.isActive()
                && energy.getAECurrentPower() > 1.0E-9;
    }

    public void serverTick() {
        if (!MachineTime.enter(this)) {
            return;
        }
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // Registration repeats on every tick that passes the gates above, including ticks where
        // the node is inactive.
        ProtectionService.register(server.getServer(), this);
        if (!mainNode.isActive()) {
            working = false;
            return;
        }
        mainNode.ifPresent(grid -> DissolutionCharging.charge(
                energy, FactoryEnergy.source(grid, IActionSource.ofMachine(this))));
        // Charging from the grid comes first so that this tick's upkeep can be paid from the
        // refilled buffer.
        working = energy.pay();
        if (operational()) {
            flushPending();
        }
    }

    /**
     * The one-element array lets the lambda write a result; if no grid is present it stays false.
     */
    public boolean fits(Map<AEItemKey, Long> items) {
        if (!operational() || hasPending()) {
            return false;
        }
        boolean[] result = {false};
        mainNode.ifPresent(grid -> result[0] = ProtectionStorage.fits(
                grid.getStorageService().getInventory(), items, IActionSource.ofMachine(this)));
        return result[0];
    }

    /**
     * Items are always queued, even when the block is not operational; a later serverTick flushes
     * them.
     */
    public void retain(Map<AEItemKey, Long> items) {
        items.forEach((key, amount) -> pending.merge(key, amount, Math::addExact));
        setChanged();
        if (operational()) {
            flushPending();
        }
    }

    /**
     * Unresolved entries are merged only when every restored key is an AEItemKey; otherwise they
     * all stay unresolved.
     */
    private void flushPending() {
        if (!unresolved.isEmpty() && level != null) {
            var restored = FactoryAmounts.load(unresolved, level.registryAccess());
            if (restored != null && restored.keySet().stream()
                    .allMatch(AEItemKey.class::isInstance)) {
                restored.forEach((key, amount) -> pending.merge(
                        (AEItemKey) key, amount, Math::addExact));
                unresolved = new ListTag();
                setChanged();
            }
        }
        if (pending.isEmpty()) {
            return;
        }
        mainNode.ifPresent(grid -> {
            var receipts = ProtectionStorage.deliver(
                    grid.getStorageService().getInventory(), pending, IActionSource.ofMachine(this));
            // Each receipt lowers the owed amount, for example 100 pending and 40 received leaves
            // 60; a full 100 makes the remapping return null, which removes the entry.
            receipts.forEach((key, received) -> pending.computeIfPresent(key, (k, amount) ->
                    amount.equals(received) ? null : amount - received));
            // The storage cache is invalidated and the block marked dirty only when something was
            // actually delivered.
            if (!receipts.isEmpty()) {
                grid.getStorageService().invalidateCache();
                setChanged();
            }
        });
    }

    public ContainerData settings(Player player) {
        // Slots 0-3 carry the threshold in 16-bit parts; slot 4 packs the flags.
        return new ContainerData() {
            @Override
            public int get(int index) {
                if (index < 4) {
                    // Example: a threshold of 1024 gives slot 0 = 1024 and slots 1-3 = 0; canEdit
                    // in slot 4 is evaluated for the player who opened the menu.
                    return (int) (threshold >>> (16 * index)) & 0xFFFF;
                }
                return index == 4
                        ? (protection ? 1 : 0) | (collect ? 2 : 0) | (canEdit(player) ? 4 : 0)
                        : 0;
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return 5;
            }
        };
    }

    @Override public IManagedGridNode getMainNode() { return mainNode; }
    @Override public void saveChanges() { setChanged(); }
    public IEnergyStorage getForgeEnergyStorage() { return forgeEnergy; }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // Node creation is deferred to the first tick and happens only on the server, only if the
        // node is not already ready.
        GridHelper.onFirstTick(this, machine -> {
            if (!machine.isRemoved() && machine.level instanceof ServerLevel
                    && !machine.mainNode.isReady()) {
                machine.mainNode.create(machine.level, machine.worldPosition);
            }
        });
    }

    /**
     * Called on both removal and chunk unload, so the block stops working, leaves
     * ProtectionService and releases its grid node in either case.
     */
    private void forget() {
        working = false;
        if (level instanceof ServerLevel server) {
            ProtectionService.remove(server.getServer(), this);
        }
        mainNode.destroy();
    }

    @Override public void setRemoved() { forget(); super.setRemoved(); }
    @Override public void onChunkUnloaded() { forget(); super.onChunkUnloaded(); }

    @Override public double injectAEPower(double amount, Actionable mode) {
        return energy.injectAEPower(amount, mode);
    }
    @Override public double extractAEPower(double amount, Actionable mode, PowerMultiplier mult) {
        return energy.extractAEPower(amount, mode, mult);
    }
    @Override public double getAECurrentPower() { return energy.getAECurrentPower(); }
    @Override public double getAEMaxPower() { return energy.getAEMaxPower(); }
    @Override public boolean isAEPublicPowerStorage() { return false; }
    @Override public AccessRestriction getPowerFlow() { return energy.getPowerFlow(); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putLong("Threshold", threshold);
        tag.putBoolean("Protection", protection);
        tag.putBoolean("Collect", collect);
        tag.putDouble("StoredAE", getAECurrentPower());
        mainNode.saveToNBT(tag);
        savePending(tag, lookup);
    }

    /**
     * Readable pending entries are written first, then copies of unresolved entries are appended,
     * so unreadable entries survive repeated saves.
     */
    public void savePending(CompoundTag tag, HolderLookup.Provider lookup) {
        var list = FactoryAmounts.save(new LinkedHashMap<>(pending), lookup);
        for (var entry : unresolved) {
            list.add(entry.copy());
        }
        tag.put("Pending", list);
    }

    /**
     * Loading is all-or-nothing: if load returns null or any key is not an AEItemKey, the whole
     * list stays unresolved and pending stays empty.
     */
    public void loadPending(CompoundTag tag, HolderLookup.Provider lookup) {
        pending.clear();
        unresolved = tag.getList("Pending", Tag.TAG_COMPOUND).copy();
        var restored = FactoryAmounts.load(unresolved, lookup);
        if (restored != null && restored.keySet().stream().allMatch(AEItemKey.class::isInstance)) {
            restored.forEach((key, amount) -> pending.put((AEItemKey) key, amount));
            unresolved = new ListTag();
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // A missing threshold falls back to 1024 and a negative one is clamped to 0; protection
        // defaults to true when absent.
        threshold = tag.contains("Threshold")
                ? Math.max(0, tag.getLong("Threshold")) : 1024L;
        protection = !tag.contains("Protection") || tag.getBoolean("Protection");
        collect = tag.getBoolean("Collect");
        energy.load(tag.getDouble("StoredAE"));
        mainNode.loadFromNBT(tag);
        // Cleared so nothing is flushed after loading until a tick has paid its upkeep again.
        working = false;
        loadPending(tag, lookup);
    }
}
