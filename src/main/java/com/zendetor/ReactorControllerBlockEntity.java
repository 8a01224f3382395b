/*
 * Runs a reactor controller block entity. It holds one upgrade slot, an AE2 grid node that offers
 * crafting through a batch provider wrapping ReactorCraftingProvider, and the formation of the
 * structure it controls. Each server tick refreshes the structure check, advances the
 * multiplication upgrade, expires status messages, retries pending structure returns and times out
 * dismantle sequences. It then ticks the processor that ReactorProcessingData keys by formation
 * identity and drains work left under a legacy formation. The menu reads state as packed ints, and
 * NBT saving and loading keep formations, returns and upgrades, including saves from an older
 * reactor layout.
 */
package com.zendetor;

import appeng.api.config.Actionable;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.factory.FactoryAmounts;
import com.zendetor.factory.FactoryBatchProviders;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationHost;
import com.zendetor.production.MultiplicationUpgrade;
import com.zendetor.reactor.ReactorCraftingProvider;
import com.zendetor.reactor.ReactorFormation;
import com.zendetor.reactor.ReactorProcessingData;
import com.zendetor.reactor.ReactorProcessor;
import com.zendetor.reactor.ReactorStructures;
import com.zendetor.structure.StructureCheckClock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ReactorControllerBlockEntity extends BaseContainerBlockEntity implements IGridConnectedBlockEntity, MultiplicationHost, MachineTime.Target {
    private final MachineTime.State machineTime = new MachineTime.State();
    @Override public MachineTime.State machineTime() { return machineTime; }
    /**
     * Machine time is accepted only while isFormed holds, so an unformed or disabled reactor takes
     * none.
     */
    @Override public boolean acceptsMachineTime() { return isFormed(); }
    /**
     * Machine time is handed to whatever ReactorProcessor.host returns for this controller, not
     * necessarily this block entity.
     */
    @Override public BlockEntity machineTimeRecipient(BlockEntity self) { return ReactorProcessor.host(this); }

    private final MultiplicationUpgrade multiplicationUpgrade = new MultiplicationUpgrade(this);
    @Override public MultiplicationUpgrade multiplicationUpgrade() { return multiplicationUpgrade; }
    public static final int UPGRADE_COUNT = 1;
    /**
     * These status codes go into actionStatus through setActionStatus and reach the menu at data
     * index 6, with actionAmount at index 7.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_MATERIALS = 1;
    public static final int STATUS_CONFLICT = 2;
    public static final int STATUS_PLACED = 3;
    public static final int STATUS_DISMANTLED = 4;
    public static final int STATUS_ALREADY_FORMED = 5;
    public static final int STATUS_RETURN_FULL = 6;
    public static final int STATUS_NOT_FORMED = 7;
    public static final int STATUS_DISMANTLE_PROGRESS = 8;
    public static final int STATUS_PLACEMENT_FAILED = 9;
    public static final int STATUS_TANK_NOT_EMPTY = 10;
    public static final int STATUS_CONTAINER_NOT_EMPTY = 11;

    /**
     * Sized by UPGRADE_COUNT, so it has one slot; getUpgrade and setItem reject any index outside
     * it.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(UPGRADE_COUNT, ItemStack.EMPTY);
    private ReactorFormation formation;
    /**
     * Keeps the last non-null formation, because setFormation never clears it. processor() can
     * still find the engine for queued work after the reactor unforms.
     */
    private ReactorFormation processingFormation;
    /**
     * Set only when an older save is loaded. serverTick drains that engine's work and clears this
     * once the engine has none left.
     */
    private ReactorFormation legacyProcessingFormation;
    private List<GenericStack> taskDisplay = List.of();
    private final StructureCheckClock structureCheck = new StructureCheckClock();
    /**
     * Insertion order is kept, so flushes try the entries in the order they were first retained.
     */
    private final Map<AEKey, Long> structureReturns = new LinkedHashMap<>();
    /**
     * Holds raw entries that could not be decoded on load. Saving writes them back unchanged so
     * they are not lost.
     */
    private ListTag unresolvedReturns = new ListTag();
    private boolean projectionEnabled;
    private int actionStatus;
    private int actionAmount;
    /**
     * A non-idle status counts down from 40 here, and serverTick resets the status to idle when it
     * reaches zero.
     */
    private int actionStatusTicks;
    private int dismantleClicks;
    public void retainStructureReturns(Map<? extends AEKey, Long> values) {
        // Zero and negative amounts are dropped. Math::addExact makes an overflowing total throw
        // instead of wrapping; for example, a stored 5 plus a new 3 becomes 8.
        values.forEach((k, v) -> { if (v > 0) structureReturns.merge(k, v, Math::addExact); });
        setChanged();
    }
    public Map<AEKey, Long> structureReturns() { return structureReturns; }
    /**
     * Returns go first to the AE grid found by aeGrid and then, for items only, to the player's
     * inventory. Whatever neither accepts stays queued for a later flush; a null player means a
     * machine-sourced insert with no inventory fallback.
     */
    public void flushStructureReturns(Player player) {
        IGrid grid = aeGrid();
        IActionSource src = player == null ? IActionSource.ofMachine(this) : IActionSource.ofPlayer(player);
        boolean changed = false;
        // Loops over a copy because entries are removed or replaced inside the loop.
        for (var e : new LinkedHashMap<>(structureReturns).entrySet()) {
            long remaining = e.getValue();
            // The grid's accepted count is clamped to 0..remaining. With remaining 100, if the
            // grid takes 60 and the player takes 40, remaining reaches 0 and the entry is removed.
            if (grid != null)
                remaining -= Math.clamp(grid.getStorageService().getInventory().insert(e.getKey(), remaining, Actionable.MODULATE, src), 0, remaining);
            if (player != null && e.getKey() instanceof AEItemKey item)
                remaining -= ReactorOperations.insertReturn(player, item, remaining);
            // Entries that nothing accepted are left untouched and do not mark the block entity
            // changed.
            if (remaining == e.getValue()) continue;
            changed = true;
            if (remaining == 0) structureReturns.remove(e.getKey());
            else structureReturns.put(e.getKey(), remaining);
        }
        if (changed) setChanged();
    }
    /**
     * Long.MIN_VALUE together with a null lastDismantler marks that no dismantle sequence is in
     * progress.
     */
    private long lastDismantleClick = Long.MIN_VALUE;
    private UUID lastDismantler;

    /**
     * The node needs a channel, uses no idle power, and is saved under the "MainNode" tag. It is
     * created only on the first tick after placement or load (see clearRemoved).
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0)
            .setVisualRepresentation(ModBlocks.AE_REACTORS_CONTROLLER.get());

    /**
     * The menu data is read-only for the client, since set ignores every write.
     */
    private final ContainerData menuData = new ContainerData() {
        // Indices 18-21 carry the block position in 16-bit parts; 22-23 carry the high bits of the queued and active counts.
        @Override public int get(int index) {
            // Indices 10 and 11 always read 0, and each processor-backed index reads 0 when
            // processor() is null, such as on the client. At index 19 the position is shifted
            // right by 16 and masked to its second 16-bit chunk.
            return switch (index) { case 0 -> isFormed() ? 1 : 0; case 1 -> ReactorUpgradeCards.parallel(ReactorControllerBlockEntity.this); case 2 -> ReactorUpgradeCards.durationTicks(ReactorControllerBlockEntity.this); case 3 -> isAeConnected() ? 1 : 0; case 4 -> projectionEnabled ? 1 : 0; case 5 -> dismantleClicks; case 6 -> actionStatus; case 7 -> actionAmount; case 8 -> ReactorUpgradeCards.count(ReactorControllerBlockEntity.this, ReactorUpgradeCards.Kind.AE_SPEED); case 9 -> ReactorUpgradeCards.count(ReactorControllerBlockEntity.this, ReactorUpgradeCards.Kind.OVERLOAD); case 10 -> 0; case 11 -> 0; case 12 -> processor() == null ? 0 : processor().progress(); case 13 -> processor() == null ? 0 : processor().state(); case 14 -> processor() == null ? 0 : processor().illegal(); case 15 -> processor() == null ? 0 : processor().queued(); case 16 -> processor() == null ? 0 : processor().activeCount(); case 17 -> processor() == null ? 0 : processor().chemicalPaused(); case 18, 19, 20, 21 -> (int) (worldPosition.asLong() >>> ((index - 18) * 16)) & 0xFFFF; case 22 -> processor() == null ? 0 : processor().queued() >>> 16; case 23 -> processor() == null ? 0 : processor().activeCount() >>> 16; default -> 0; };
        }
        @Override public void set(int index, int value) { }
        // Must match the highest index handled in get, which is 23, plus one.
        @Override public int getCount() { return 24; }
    };

    public ReactorControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_REACTORS_CONTROLLER.get(), pos, state);
        // The crafting service is registered in the constructor, before the node is created on the
        // first tick.
        mainNode.addService(ICraftingProvider.class, FactoryBatchProviders.create(new ReactorCraftingProvider(this)));
    }

    public ReactorFormation formation() { return formation; }
    /**
     * Falls back to the remembered processingFormation when no formation is active.
     */
    public ReactorFormation processingFormation() { return formation != null ? formation : processingFormation; }
    /**
     * Returns null on the client or when no formation identity has ever been known. Otherwise it
     * looks up the server-wide engine for that formation.
     */
    public ReactorProcessor processor() { ReactorFormation identity = processingFormation(); return level instanceof ServerLevel server && identity != null ? ReactorProcessingData.get(server.getServer()).engine(server, identity) : null; }
    public List<GenericStack> taskDisplay() { return taskDisplay; }
    /**
     * A stored formation counts as unformed while ReactorStructures.enabled() is false.
     */
    public boolean isFormed() { return formation != null && ReactorStructures.enabled(); }
    public boolean projectionEnabled() { return projectionEnabled; }
    public int actionStatus() { return actionStatus; }
    public int actionAmount() { return actionAmount; }
    public int dismantleClicks() { return dismantleClicks; }
    public ContainerData getMenuData() { return menuData; }
    public ItemStack getUpgrade(int slot) { return slot >= 0 && slot < UPGRADE_COUNT ? getItem(slot) : ItemStack.EMPTY; }

    /**
     * Negative amounts are stored as 0. STATUS_IDLE clears the countdown; any other status shows
     * for 40 ticks.
     */
    public void setActionStatus(int status, int amount) {
        actionStatus = status;
        actionAmount = Math.max(0, amount);
        actionStatusTicks = status == STATUS_IDLE ? 0 : 40;
        setChanged();
    }

    public void resetDismantleSequence() {
        dismantleClicks = 0;
        lastDismantleClick = Long.MIN_VALUE;
        lastDismantler = null;
        setChanged();
    }

    /**
     * Dismantling needs 8 clicks from the same player, each within 20 game ticks of the last.
     * Clicks at ticks 100, 115 and 130 continue a sequence, but a click at 151 starts over at 1.
     * Pending returns are flushed to the clicking player first.
     */
    public void recordDismantleClick(Player player) {
        flushStructureReturns(player);
        if (!isFormed()) { resetDismantleSequence(); setActionStatus(STATUS_NOT_FORMED, 0); return; }
        // Without a level the time is 0.
        long now = level == null ? 0 : level.getGameTime();
        boolean continuing = player.getUUID().equals(lastDismantler) && now - lastDismantleClick <= 20;
        if (!continuing) dismantleClicks = 0;
        lastDismantler = player.getUUID(); lastDismantleClick = now;
        dismantleClicks++;
        // The sequence state is reset before ReactorOperations.dismantle runs, so a ninth click
        // begins a fresh sequence.
        if (dismantleClicks >= 8) {
            dismantleClicks = 0; lastDismantleClick = Long.MIN_VALUE; lastDismantler = null;
            ReactorOperations.dismantle(this, player);
        } else setActionStatus(STATUS_DISMANTLE_PROGRESS, dismantleClicks);
        setChanged();
    }

    /**
     * The new state is copied to each controller returned by ReactorUpgradeCards.controllers.
     * setProjectionState returns early on an unchanged value, so a controller already at the new
     * state is not updated twice.
     */
    public void toggleProjection() {
        setProjectionState(!projectionEnabled);
        boolean enabled = projectionEnabled;
        for (ReactorControllerBlockEntity controller : ReactorUpgradeCards.controllers(this)) controller.setProjectionState(enabled);
    }
    /**
     * Flag 2 sends the block update to clients without a neighbour update, so they see the
     * projection change.
     */
    public void setProjectionState(boolean enabled) { if (projectionEnabled == enabled) return; projectionEnabled = enabled; setChanged(); if (level != null && !level.isClientSide) { BlockState state = getBlockState(); level.sendBlockUpdated(worldPosition, state, state, 2); } }

    /**
     * Counts as connected only if some ready, online and active controller sits on a grid with at
     * least one node that is not a reactor controller. A grid of 3 nodes with 2 controllers gives
     * true; a grid made only of 2 controllers gives false.
     */
    public boolean isAeConnected() {
        for (ReactorControllerBlockEntity controller : ReactorUpgradeCards.controllers(this)) {
            if (!controller.mainNode.isReady() || !controller.mainNode.isOnline() || !controller.mainNode.isActive()) continue;
            IGridNode node = controller.mainNode.getNode();
            if (node == null || node.getGrid() == null) continue;
            int controllers = 0;
            for (var peer : node.getGrid().getNodes()) if (peer.getOwner() instanceof ReactorControllerBlockEntity) controllers++;
            if (node.getGrid().size() > controllers) return true;
        }
        return false;
    }

    /**
     * Tries the host controller's grid first, then this node's grid, then the grid of any ready
     * member from ReactorUpgradeCards.controllers. It returns null if none has a grid.
     */
    public IGrid aeGrid() { var controller = ReactorProcessor.host(this); if (controller != null) return controller.mainNode.getGrid(); if (mainNode.isReady() && mainNode.getGrid() != null) return mainNode.getGrid(); for (ReactorControllerBlockEntity member : ReactorUpgradeCards.controllers(this)) if (member.mainNode.isReady() && member.mainNode.getGrid() != null) return member.mainNode.getGrid(); return null; }

    /**
     * When multiplicationUpgrade.tick() returns false, the rest of the tick is skipped, including
     * status expiry and processor work. The structure refresh still runs.
     */
    public void serverTick() {
        if (!MachineTime.enter(this) || level == null || level.isClientSide) return;
        ReactorStructures.refreshIfDue(this);
        if (!multiplicationUpgrade.tick()) return;
        // Decrements only while positive, so a status set with zero ticks, such as idle, never
        // resets itself.
        if (actionStatusTicks > 0 && --actionStatusTicks == 0) setActionStatus(STATUS_IDLE, 0);
        // Retries are limited to once every 20 game ticks; floorMod keeps this correct for any
        // game time value.
        if (!structureReturns.isEmpty() && Math.floorMod(level.getGameTime(), 20) == 0) flushStructureReturns(null);
        // Drops a dismantle sequence once more than 20 ticks have passed, the same window
        // recordDismantleClick uses.
        if (dismantleClicks > 0 && level.getGameTime() - lastDismantleClick > 20) { dismantleClicks = 0; lastDismantleClick = Long.MIN_VALUE; lastDismantler = null; setChanged(); }
        ReactorProcessor processor = processor();
        if (processor != null) {
            processor.tick(this);
            var next = processor.display(level.registryAccess());
            // Clients get a block update only when the display list actually changes.
            if (!taskDisplay.equals(next)) { taskDisplay = next; level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2); }
        }
        if (legacyProcessingFormation != null && level instanceof ServerLevel server) {
            ReactorProcessor legacy = ReactorProcessingData.get(server.getServer()).engine(server, legacyProcessingFormation);
            // Work from before the layout revision is only drained here. Once the engine reports
            // no work, the legacy formation is forgotten and saving stops writing it.
            if (legacy.hasWork()) legacy.drainLegacy(this, server);
            if (!legacy.hasWork()) { legacyProcessingFormation = null; setChanged(); }
        }
    }

    public StructureCheckClock structureCheck() { return structureCheck; }

    public void setFormation(ReactorFormation next) {
        boolean changed = !Objects.equals(formation, next);
        formation = next;
        // A null formation leaves processingFormation in place, so the engine keeps receiving
        // ticks after the reactor unforms.
        if (next != null) processingFormation = next;
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        // Skips the block-state sync when the block here is no longer the controller block.
        if (!state.is(ModBlocks.AE_REACTORS_CONTROLLER.get())) return;
        boolean formed = next != null;
        // A FORMED state change goes through setBlock, which already syncs clients. Otherwise an
        // explicit update is sent only when the formation changed.
        if (state.getValue(ReactorControllerBlock.FORMED) != formed) level.setBlock(worldPosition, state.setValue(ReactorControllerBlock.FORMED, formed), 2);
        else if (changed) level.sendBlockUpdated(worldPosition, state, state, 2);
        if (changed) setChanged();
    }

    @Override public void setOwner(Player player) { mainNode.setOwningPlayer(player); }
    @Override public IManagedGridNode getMainNode() { return mainNode; }
    public void saveChanges() { setChanged(); }

    /**
     * Node creation is put off to the first tick and skipped if the entity has been removed, has
     * no level, or its node is already ready.
     */
    @Override public void clearRemoved() {
        super.clearRemoved();
        GridHelper.onFirstTick(this, controller -> {
            if (!controller.isRemoved() && controller.level != null && !controller.mainNode.isReady()) controller.mainNode.create(controller.level, controller.worldPosition);
        });
    }

    /**
     * The grid node is destroyed on removal and on chunk unload, so it does not outlive the block
     * entity.
     */
    @Override public void setRemoved() { mainNode.destroy(); super.setRemoved(); }
    @Override public void onChunkUnloaded() { mainNode.destroy(); super.onChunkUnloaded(); }

    @Override public int getContainerSize() { return UPGRADE_COUNT; }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return ReactorUpgradeCards.canAccept(this, slot, stack); }
    @Override public int getMaxStackSize() { return 64; }
    /**
     * Non-empty stacks that are not a known upgrade kind, or that canPlaceItem rejects, are
     * ignored. Accepted stacks are cut to the kind's limit, so 4 cards with a limit of 1 keep 1,
     * and an empty stack clears the slot.
     */
    @Override public void setItem(int slot, ItemStack stack) { if (slot < 0 || slot >= UPGRADE_COUNT) return; if (!stack.isEmpty()) { ReactorUpgradeCards.Kind kind = ReactorUpgradeCards.type(stack); if (kind == null || !canPlaceItem(slot, stack)) return; stack.limitSize(kind.limit()); } items.set(slot, stack); setChanged(); }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
    @Override public void clearContent() { for (int i = 0; i < UPGRADE_COUNT; i++) items.set(i, ItemStack.EMPTY); setChanged(); }
    @Override protected Component getDefaultName() { return Component.translatable("block.ae2mm.ae_reactors_controller"); }
    @Override protected AbstractContainerMenu createMenu(int containerId, Inventory playerInventory) { return new ReactorControllerMenu(containerId, playerInventory, this); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * The client update carries only the active formation, the projection flag and the task
     * display. With no ReactorOrigin, the client's formation loads as null.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { CompoundTag tag = super.getUpdateTag(registries); if (formation != null) { tag.putLong("ReactorOrigin", formation.origin().asLong()); tag.putInt("ReactorRotation", formation.quarterTurns()); } tag.putBoolean("ProjectionEnabled", projectionEnabled); ListTag list = new ListTag(); taskDisplay.forEach(stack -> list.add(GenericStack.writeTag(registries, stack))); tag.put("TaskDisplay", list); return tag; }

    /**
     * ReactorLayoutRevised is always written true, so a reload never moves this processing
     * formation to the legacy slot. Undecoded raw entries are appended after the decoded returns,
     * so loading decodes each entry on its own and keeps any that still fail.
     */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { super.saveAdditional(tag, registries); multiplicationUpgrade.save(tag, registries); ContainerHelper.saveAllItems(tag, items, registries); ListTag returns = FactoryAmounts.save(structureReturns, registries); returns.addAll(unresolvedReturns.copy()); tag.put("StructureReturns", returns); tag.putBoolean("ProjectionEnabled", projectionEnabled); if (processingFormation() != null) { tag.putLong("ProcessingOrigin", processingFormation().origin().asLong()); tag.putInt("ProcessingRotation", processingFormation().quarterTurns()); } tag.putBoolean("ReactorLayoutRevised", true); if (legacyProcessingFormation != null) { tag.putLong("LegacyProcessingOrigin", legacyProcessingFormation.origin().asLong()); tag.putInt("LegacyProcessingRotation", legacyProcessingFormation.quarterTurns()); } mainNode.saveToNBT(tag); }
    // Saves without ReactorLayoutRevised move their processing formation to the legacy slot so its work can drain.
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { super.loadAdditional(tag, registries); multiplicationUpgrade.load(tag, registries); items = NonNullList.withSize(UPGRADE_COUNT, ItemStack.EMPTY); ContainerHelper.loadAllItems(tag, items, registries); structureReturns.clear(); unresolvedReturns = new ListTag(); for (Tag raw : tag.getList("StructureReturns", Tag.TAG_COMPOUND)) { ListTag single = new ListTag(); single.add(raw.copy()); Map<AEKey, Long> decoded = FactoryAmounts.load(single, registries); if (decoded == null) unresolvedReturns.add(raw.copy()); else decoded.forEach((k, v) -> structureReturns.merge(k, v, Math::addExact)); } formation = tag.contains("ReactorOrigin", Tag.TAG_LONG) ? new ReactorFormation(BlockPos.of(tag.getLong("ReactorOrigin")), tag.getInt("ReactorRotation")) : null; projectionEnabled = tag.getBoolean("ProjectionEnabled"); processingFormation = tag.contains("ProcessingOrigin", Tag.TAG_LONG) ? new ReactorFormation(BlockPos.of(tag.getLong("ProcessingOrigin")), tag.getInt("ProcessingRotation")) : formation; legacyProcessingFormation = tag.contains("LegacyProcessingOrigin", Tag.TAG_LONG) ? new ReactorFormation(BlockPos.of(tag.getLong("LegacyProcessingOrigin")), tag.getInt("LegacyProcessingRotation")) : null; if (tag.contains("ProcessingOrigin", Tag.TAG_LONG) && !tag.getBoolean("ReactorLayoutRevised")) { legacyProcessingFormation = processingFormation; processingFormation = null; formation = null; } List<GenericStack> loaded = new ArrayList<>(); for (Tag row : tag.getList("TaskDisplay", Tag.TAG_COMPOUND)) { GenericStack stack = GenericStack.readTag(registries, (CompoundTag) row); if (stack != null) loaded.add(stack); } taskDisplay = List.copyOf(loaded); mainNode.loadFromNBT(tag); structureCheck.reset(); }
}
