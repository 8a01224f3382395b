/*
 * Runs a grid-attached machine that fills its own AE power store from the network and spends it on
 * batches of two kinds. Extraction consumes samples and credits per-trait points. Modification
 * spends points to turn subjects into a result in the output slot. serverTick charges the store,
 * then runs processTick, then pushes output to neighbours after each completion and on every
 * fourth game tick. Point balances sit in the owner's GeneBankData account when one can be
 * resolved; otherwise they sit in the local points array, which pointAccount moves into that
 * account once it is found. Press visuals are driven by pressStart and reach the client through
 * update tags.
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
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.automation.BulkItemExport;
import com.zendetor.dissolution.DissolutionCharging;
import com.zendetor.dissolution.DissolutionEnergyStorage;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.genebank.GeneBankData;
import com.zendetor.genebank.GeneBankTraits;
import com.zendetor.genebank.ProductiveGeneBank;
import com.zendetor.grower.TimeCrystalGrowerItems;
import com.zendetor.processing.MachineTime;

import java.util.EnumSet;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

@SuppressWarnings("UnstableApiUsage")
public final class BeeGeneBankBlockEntity extends BaseContainerBlockEntity implements IGridConnectedBlockEntity, IAEPowerStorage, WorldlyContainer, MachineTime.Target {
    public static final String ID = "ae_bee_gene_bank";

    /**
     * Slot layout: 0 is the sample, 1 the subject, 2 the output, and 3 to 6 the four upgrade
     * slots. INPUT_COUNT equals OUTPUT, so "slot < INPUT_COUNT" selects exactly the two input
     * slots.
     */
    public static final int SAMPLE = 0;
    public static final int SUBJECT = 1;
    public static final int INPUT_COUNT = 2;
    public static final int OUTPUT = 2;
    public static final int UPGRADE = 3;
    public static final int SIZE = 7;
    /**
     * Charging stops once the stored power reaches this amount, and getAEMaxPower reports it.
     */
    public static final int CAPACITY_AE = 8_000_000;

    private final MachineTime.State machineTime = new MachineTime.State();
    /**
     * The store calls setChanged whenever its content changes, so stored power is saved without
     * extra calls here; forgeEnergy wraps this same store.
     */
    private final DissolutionEnergyStorage energy = new DissolutionEnergyStorage(this::setChanged, CAPACITY_AE);
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    /**
     * The node needs a channel, draws no idle power, connects on every side and offers this entity
     * to the grid as an IAEPowerStorage service.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setVisualRepresentation(ModBlocks.AE_BEE_GENE_BANK.get())
            .addService(IAEPowerStorage.class, this);

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * These are the batch type codes and also the indices into TICKS and FEES; index 0 of those
     * arrays is never a batch type.
     */
    public static final int EXTRACT = 1, MODIFY = 2;
    // Press effect after an extraction: the sound plays at the half point and the
    // particles at the end, each followed by a block update for the client visuals.
    public static final int PRESS_HALF_TICKS = 8, PRESS_TICKS = 16;
    /**
     * Base batch length in ticks before speed cards are applied: 80 for extraction and 160 for
     * modification.
     */
    private static final int[] TICKS = {0, 80, 160};
    /**
     * AE charged per copy, so a batch costs copies * FEES[type].
     */
    private static final int[] FEES = {0, 1_000, 1_000_000};

    /**
     * Holds balances only while no owner account can be reached; pointAccount empties it into the
     * account as soon as one exists.
     */
    private final long[] points = new long[GeneBankTraits.COUNT];
    private UUID pointOwner;
    /**
     * The trait profile requested for modification, with each entry kept within its trait's clamp
     * range.
     */
    private final int[] targets = new int[GeneBankTraits.COUNT];
    private boolean autoExport, effectsDisabled;
    /**
     * Bitmask of InfusionOutputSide masks, relative to the block's facing rather than to world
     * directions.
     */
    private int outputSides;
    /**
     * visualPhase is 0 when idle, 1 while showing a sample and 2 during a press.
     */
    private int progress, visualPhase;
    private boolean visualSample;
    /**
     * Long.MIN_VALUE means no press is running; any other value is the game time the press began.
     */
    private long pressStart = Long.MIN_VALUE;
    private Batch batch;

    /**
     * profile is empty for extraction. copies is the number of items handled together in one run
     * of duration ticks.
     */
    private record Batch(int type, ItemStack input, ItemStack output, int[] profile, int copies, int duration) {}

    /**
     * Menu sync data. Index 0 is auto-export, 1 the output sides, 2 progress, 3 the batch
     * duration, 4 effects-off and 5 a blocked flag. Indices 6 to 10 are targets, and from 11 on
     * each point balance takes four 16-bit pieces.
     */
    private final ContainerData settings = new ContainerData() {
        @Override
        public int get(int index) {
            // Splits a long balance into 16-bit pieces, low piece first. Index 16 gives i = 5, so
            // balance 1, piece 1, which is bits 16 to 31.
            if (index >= 11) { int i = index - 11; return (int) (pointBalance(i / 4) >>> (16 * (i % 4))) & 0xffff; }
            if (index >= 6) return targets[index - 6];
            return switch (index) {
                case 0 -> autoExport ? 1 : 0;
                case 1 -> outputSides;
                case 2 -> progress;
                case 3 -> batch == null ? 0 : batch.duration();
                case 4 -> effectsDisabled ? 1 : 0;
                // Set when the subject is acceptable but the balances cannot pay for even one copy
                // at the current targets.
                case 5 -> canPlaceItem(SUBJECT, getItem(SUBJECT)) && pointLimit(targets) == 0 ? 1 : 0;
                default -> 0;
            };
        }
        // Only indices 0, 1 and 4 are writable. Any other index returns before setChanged, so it
        // is ignored.
        @Override public void set(int index, int value) {
            if (index == 0) autoExport = value != 0;
            else if (index == 1) outputSides = value & InfusionOutputSide.ALL_SIDES;
            else if (index == 4) {
                effectsDisabled = value != 0;
                // Turning effects off also ends a running press, so the client drops the press
                // visual straight away.
                if (effectsDisabled) pressStart = Long.MIN_VALUE;
                updateVisual(false, false);
            } else return;
            setChanged();
        }
        @Override public int getCount() { return 31; }
    };

    public BeeGeneBankBlockEntity(BlockPos pos, BlockState state) { super(ModBlockEntities.AE_BEE_GENE_BANK.get(), pos, state); }
    @Override public MachineTime.State machineTime() { return machineTime; }
    @Override public int getContainerSize() { return SIZE; }
    protected NonNullList<ItemStack> getItems() { return items; }
    protected void setItems(NonNullList<ItemStack> value) { items = value; }
    protected Component getDefaultName() { return Component.translatable("block.ae2mm.ae_bee_gene_bank"); }
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return new BeeGeneBankMenu(id, inventory, this); }
    public ContainerData getSettings() { return settings; }

    /**
     * The output slot and out-of-range indices fall to the default branch and are rejected,
     * because only slots 3 to 6 pass there, and only for items with at least one speed step.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return switch (slot) {
            case SAMPLE -> ProductiveGeneBank.extractionInput(stack);
            case SUBJECT -> ProductiveGeneBank.modificationInput(stack);
            default -> slot >= UPGRADE && slot < SIZE && TimeCrystalGrowerItems.speedSteps(stack) > 0;
        };
    }

    /**
     * Returns false when clamping leaves the value unchanged, for example when stepping past a
     * bound, so nothing is marked dirty.
     */
    public boolean changeTarget(int index, int step) {
        GeneBankTraits trait = GeneBankTraits.at(index);
        int next = trait.clamp(targets[index] + step);
        if (next == targets[index]) return false;
        targets[index] = next;
        setChanged();
        return true;
    }

    /**
     * Puts one card into each empty upgrade slot, up to the stack's count, and returns how many
     * went in. It does not shrink the given stack. A stack of 3 with two empty slots returns 2.
     */
    public int installCards(ItemStack stack) {
        if (TimeCrystalGrowerItems.speedSteps(stack) == 0) return 0;
        int moved = 0;
        for (int slot = UPGRADE; slot < SIZE && moved < stack.getCount(); slot++) if (getItem(slot).isEmpty()) { setItem(slot, stack.copyWithCount(1)); moved++; }
        return moved;
    }

    /**
     * Maps each configured facing-relative side to a world direction for the current facing. A
     * null direction is always refused.
     */
    private boolean outputAllowed(Direction direction) {
        if (direction == null) return false;
        Direction front = getBlockState().getValue(BeeGeneBankBlock.FACING);
        for (InfusionOutputSide side : InfusionOutputSide.values()) if (side.worldDirection(front) == direction) return (outputSides & side.mask()) != 0;
        return false;
    }
    /**
     * Every face exposes the same three slots. The checks below limit insertion to the inputs and
     * extraction to the output on enabled sides.
     */
    public int[] getSlotsForFace(Direction direction) { return new int[]{SAMPLE, SUBJECT, OUTPUT}; }
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction direction) { return slot >= 0 && slot < INPUT_COUNT && stack.getCount() <= stack.getMaxStackSize() && canPlaceItem(slot, stack); }
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) { return slot == OUTPUT && outputAllowed(direction); }

    /**
     * Item handler for one side, covering slots 0 to 2. check throws for any other index, and
     * getStackInSlot returns copies so callers cannot change the inventory through them.
     */
    public IItemHandler getAutomationInventory(Direction side) {
        return new IItemHandler() {
            @Override public int getSlots() { return INPUT_COUNT + 1; }
            private void check(int slot) { Objects.checkIndex(slot, INPUT_COUNT + 1); }
            @Override public ItemStack getStackInSlot(int slot) { check(slot); return getItem(slot).copy(); }
            @Override public int getSlotLimit(int slot) { check(slot); return getMaxStackSize(); }
            @Override public boolean isItemValid(int slot, ItemStack stack) { check(slot); return slot < INPUT_COUNT && canPlaceItem(slot, stack); }
            @Override public ItemStack insertItem(int slot, ItemStack offered, boolean simulate) {
                if (!isItemValid(slot, offered)) return offered;
                ItemStack present = getItem(slot);
                if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, offered)) return offered;
                // Room is the smaller of the slot limit and the item's stack size, minus what is
                // present. Offering 40 onto 30 with a limit of 64 inserts 34 and hands back 6.
                int count = Math.min(offered.getCount(), Math.min(getSlotLimit(slot), offered.getMaxStackSize()) - present.getCount());
                if (count <= 0) return offered;
                if (!simulate) setItem(slot, offered.copyWithCount(present.getCount() + count));
                return offered.copyWithCount(offered.getCount() - count);
            }
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // Extraction is allowed only from the output slot and only when this handler's
                // side is enabled for output.
                check(slot); if (slot != OUTPUT || amount <= 0 || !outputAllowed(side)) return ItemStack.EMPTY;
                ItemStack present = getItem(OUTPUT); int count = Math.min(amount, Math.min(present.getCount(), present.getMaxStackSize()));
                return simulate ? present.copyWithCount(count) : removeItem(OUTPUT, count);
            }
        };
    }

    /**
     * Tries the enabled sides in enum order and stops once the output slot is empty. Neighbours in
     * unloaded chunks are skipped rather than loaded.
     */
    private void pushAdjacent() {
        if (!autoExport || outputSides == 0 || getItem(OUTPUT).isEmpty()) return;
        Direction front = getBlockState().getValue(BeeGeneBankBlock.FACING);
        for (InfusionOutputSide side : InfusionOutputSide.values()) {
            ItemStack present = getItem(OUTPUT);
            if (present.isEmpty()) return;
            if ((outputSides & side.mask()) == 0) continue;
            Direction direction = side.worldDirection(front);
            BlockPos pos = worldPosition.relative(direction);
            if (!level.hasChunkAt(pos)) continue;
            // The neighbour is asked for its handler on the face pointing back at this block.
            IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, direction.getOpposite());
            if (target == null) continue;
            // Whatever BulkItemExport hands back was not taken; only the accepted difference is
            // removed from the slot.
            int accepted = present.getCount() - BulkItemExport.insert(target, present).getCount();
            if (accepted > 0) removeItem(OUTPUT, accepted);
        }
    }

    /**
     * MachineTime.enter can veto the whole tick. processTick still runs when the node is inactive,
     * so press effects keep playing, but no work is done.
     */
    public void serverTick() {
        if (!MachineTime.enter(this) || level == null || level.isClientSide || isRemoved()) return;
        boolean active = mainNode.isActive(); if (active && getAECurrentPower() < CAPACITY_AE) mainNode.ifPresent(grid -> DissolutionCharging.charge(energy, FactoryEnergy.source(grid, IActionSource.ofMachine(this))));
        boolean completed = processTick(active);
        if (completed || level.getGameTime() % 4 == 0) pushAdjacent();
    }

    // Each speed step removes a tenth of the base duration, rounded up, never below one tick.
    static int duration(int base, int speedSteps) { return Math.max(1, (base * (10 - speedSteps) + 9) / 10); }
    /**
     * Adds up the speed steps of all four upgrade slots. An extraction with 3 steps takes (80 * 7
     * + 9) / 10 = 56 ticks.
     */
    private int duration(int type) {
        int steps = 0; for (int slot = UPGRADE; slot < SIZE; slot++) steps += TimeCrystalGrowerItems.speedSteps(getItem(slot));
        return duration(TICKS[type], steps);
    }
    /**
     * Copies the balances can afford: the smallest balance / cost over all traits. Balances 500
     * and 90 with costs 100 and 30 give min(5, 3) = 3. pointBalance may move local points into the
     * account as a side effect.
     */
    private int pointLimit(int[] profile) { long limit = Integer.MAX_VALUE; for (int i = 0; i < points.length; i++) limit = Math.min(limit, pointBalance(i) / GeneBankTraits.at(i).cost(profile[i])); return (int) limit; }
    private static int slot(int type) { return type == EXTRACT ? SAMPLE : SUBJECT; }

    /**
     * Returns 0 for a different item in the slot, otherwise the free space up to the smaller of
     * the container and item stack limits.
     */
    private int outputRoom(ItemStack output) {
        ItemStack present = getItem(OUTPUT);
        if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(output, present)) return 0;
        return Math.max(0, Math.min(getMaxStackSize(), output.getMaxStackSize()) - present.getCount());
    }
    private boolean canExtract() { return getAECurrentPower() >= FEES[EXTRACT] && ProductiveGeneBank.extractionInput(getItem(SAMPLE)); }

    /**
     * Modification is planned first and extraction only as a fallback. Modification copies are
     * capped by subject count, output room, affordable points, AE for fees and
     * MachineTime.parallel. Returns null when neither can start.
     */
    private Batch plan() {
        ItemStack subject = getItem(SUBJECT);
        if (getAECurrentPower() >= FEES[MODIFY] && !subject.isEmpty() && pointLimit(targets) > 0) {
            // The batch keeps its own copy, so editing targets later does not change a planned
            // batch's cost or result.
            int[] desired = targets.clone();
            ItemStack result = ProductiveGeneBank.modify(subject, desired, level.registryAccess());
            if (!result.isEmpty()) {
                int limit = Math.min(subject.getCount(), Math.min(outputRoom(result), pointLimit(desired)));
                limit = Math.min(limit, (int) (getAECurrentPower() / FEES[MODIFY]));
                if (limit > 0) { int duration = duration(MODIFY); int count = Math.min(limit, MachineTime.parallel(MODIFY, 1, duration)); return new Batch(MODIFY, subject.copyWithCount(1), result, desired, count, duration); }
            }
        }
        ItemStack sample = getItem(SAMPLE);
        if (canExtract()) { int duration = duration(EXTRACT); int limit = Math.min(sample.getCount(), (int) (getAECurrentPower() / FEES[EXTRACT])); int count = Math.min(limit, MachineTime.parallel(EXTRACT, 1, duration)); return new Batch(EXTRACT, sample.copyWithCount(1), ItemStack.EMPTY, new int[0], count, duration); }
        return null;
    }

    /**
     * Returns null on the client, without a server or without an owner. The owner is taken from
     * the grid node's owning player the first time one is available.
     */
    private GeneBankData pointAccount() {
        if (!(level instanceof ServerLevel server) || server.getServer() == null) return null;
        if (pointOwner == null && mainNode.getNode() != null) { pointOwner = mainNode.getNode().getOwningPlayerProfileId(); if (pointOwner != null) setChanged(); }
        if (pointOwner == null) return null;
        GeneBankData data = GeneBankData.get(server, pointOwner); boolean moved = false;
        // Moves every positive local balance into the account and zeroes it, so no point is
        // counted in both places.
        for (int i = 0; i < points.length; i++) if (points[i] > 0) { data.add(i, points[i]); points[i] = 0; moved = true; }
        if (moved) setChanged();
        return data;
    }
    private long pointBalance(int index) { GeneBankData data = pointAccount(); return data == null ? points[index] : data.points(index); }

    /**
     * Press effects advance before work, so a press started by this tick's extraction is seen as a
     * change when its start differs from before.
     */
    boolean processTick(boolean active) {
        long previousPress = pressStart;
        advancePressEffects(); int completed = active ? processActive() : 0;
        // The sample visual shows while an extraction batch is affordable, or right after an
        // extraction finished when another can start.
        boolean sample = active && !effectsDisabled && (batch == null
                ? completed == EXTRACT && canExtract()
                : batch.type() == EXTRACT && getAECurrentPower() >= (long) FEES[EXTRACT] * batch.copies());
        updateVisual(sample, pressStart != previousPress);
        return completed != 0;
    }

    /**
     * Returns the batch type that finished this tick, or 0. A batch whose input slot no longer
     * holds enough of the same acceptable item is dropped, and its progress is lost.
     */
    private int processActive() {
        if (batch != null) {
            int slot = slot(batch.type()); ItemStack input = getItem(slot);
            if (input.getCount() < batch.copies() || !ItemStack.isSameItemSameComponents(input, batch.input()) || !canPlaceItem(slot, input)) resetBatch();
        }
        if (batch == null) batch = plan();
        if (batch == null) return 0; int type = batch.type(), copies = batch.copies(); long fee = (long) copies * FEES[type];
        // Waiting for power, points or output room keeps the current progress instead of resetting
        // it.
        if (getAECurrentPower() < fee || type == MODIFY && (pointLimit(batch.profile()) < copies || outputRoom(batch.output()) < copies)) return 0;
        // Partial progress is marked dirty each tick so it is saved.
        progress = MachineTime.advance(type, progress, batch.duration()); if (progress < batch.duration()) { setChanged(); return 0; }
        // Gains are computed from the stored input before the items are removed. pointAccount runs
        // before any credit or spend so local points are moved into the account first.
        long[] gains = type == EXTRACT ? ProductiveGeneBank.extract(batch.input(), copies, level.registryAccess()) : null; GeneBankData account = pointAccount(); extractAEPower(fee, Actionable.MODULATE, PowerMultiplier.ONE);
        removeItem(slot(type), copies);
        // Local balances saturate at Long.MAX_VALUE rather than overflowing. A press starts only
        // if none is already running.
        if (type == EXTRACT) { for (int i = 0; i < points.length; i++) { if (account != null) account.add(i, gains[i]); else points[i] += Math.min(gains[i], Long.MAX_VALUE - points[i]); } if (!effectsDisabled && level instanceof ServerLevel world && pressStart == Long.MIN_VALUE) pressStart = world.getGameTime(); }
        else { for (int i = 0; i < points.length; i++) { long cost = (long) GeneBankTraits.at(i).cost(batch.profile()[i]) * copies; if (account != null) account.spend(i, cost); else points[i] -= cost; }
            // The output slot grows by copies, relying on the outputRoom check above to keep it
            // within its limit.
            setItem(OUTPUT, batch.output().copyWithCount(getItem(OUTPUT).getCount() + copies)); }
        MachineTime.completed(copies); resetBatch(); return type;
    }

    private void resetBatch() { batch = null; progress = 0; setChanged(); }

    /**
     * The sound fires only on the tick where elapsed equals PRESS_HALF_TICKS, while the end test
     * uses >= so a late tick still finishes the press.
     */
    private void advancePressEffects() {
        if (!(level instanceof ServerLevel world)) return; long now = world.getGameTime();
        if (pressStart != Long.MIN_VALUE) {
            long elapsed = now - pressStart;
            if (elapsed == PRESS_HALF_TICKS) world.playSound(null, worldPosition, SoundEvents.BEE_DEATH, SoundSource.BLOCKS, 0.65f, 1f);
            if (elapsed >= PRESS_TICKS) { pressStart = Long.MIN_VALUE; world.sendParticles(ParticleTypes.POOF, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, 1, 0.02, 0.02, 0.02, 0); }
        }
    }

    /**
     * Priority is effects off, then press, then sample. A block update is sent only when phase,
     * sample or press start changes, not on every tick.
     */
    private void updateVisual(boolean sample, boolean pressChanged) {
        if (!(level instanceof ServerLevel world)) return;
        int phase = effectsDisabled ? 0 : pressStart != Long.MIN_VALUE ? 2 : sample ? 1 : 0;
        if (phase == visualPhase && sample == visualSample && !pressChanged) return;
        visualPhase = phase; visualSample = sample; BlockState state = getBlockState(); world.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
    }
    public int visualPhase() { return visualPhase; }
    public boolean visualSample() { return visualSample; }
    public long pressStart() { return pressStart; }
    /**
     * The client receives only visual state, not the inventory or batch.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) { CompoundTag tag = new CompoundTag(); tag.putInt("Phase", visualPhase); tag.putBoolean("Sample", visualSample); tag.putLong("PressStart", pressStart); return tag; }
    /**
     * A missing PressStart means no press, matching the server's Long.MIN_VALUE sentinel.
     */
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookup) { visualPhase = tag.getInt("Phase"); visualSample = tag.getBoolean("Sample"); pressStart = tag.contains("PressStart") ? tag.getLong("PressStart") : Long.MIN_VALUE; }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider lookup) { handleUpdateTag(packet.getTag(), lookup); }

    @Override public IManagedGridNode getMainNode() { return mainNode; }
    public void saveChanges() { setChanged(); }
    @Override
	public void setOwner(Player player) { mainNode.setOwningPlayer(player); pointOwner = player.getUUID(); setChanged(); }
    public void preservePoints() { pointAccount(); }
    public IEnergyStorage getForgeEnergyStorage() { return forgeEnergy; }
    /**
     * On the first server tick, the grid node is created if it is not yet ready and the entity is
     * still in place.
     */
    @Override public void clearRemoved() { super.clearRemoved(); GridHelper.onFirstTick(this, machine -> { if (!machine.isRemoved() && machine.level != null && !machine.level.isClientSide && !machine.mainNode.isReady()) machine.mainNode.create(machine.level, machine.worldPosition); }); }
    @Override public void setRemoved() { mainNode.destroy(); super.setRemoved(); }
    @Override public void onChunkUnloaded() { mainNode.destroy(); super.onChunkUnloaded(); }

    @Override public double injectAEPower(double amount, Actionable mode) { return energy.injectAEPower(amount, mode); }
    @Override public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) { return energy.extractAEPower(amount, mode, multiplier); }
    @Override public double getAECurrentPower() { return energy.getAECurrentPower(); }
    @Override public double getAEMaxPower() { return CAPACITY_AE; }
    @Override public boolean isAEPublicPowerStorage() { return false; }
    @Override public AccessRestriction getPowerFlow() { return energy.getPowerFlow(); }

    /**
     * The batch is saved with its progress so a running job survives a reload; mainNode writes its
     * own data last.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup); ContainerHelper.saveAllItems(tag, items, lookup);
        tag.putDouble("StoredAE", getAECurrentPower()); tag.putBoolean("AutoExport", autoExport); tag.putInt("OutputSides", outputSides); tag.putBoolean("EffectsDisabled", effectsDisabled);
        tag.putIntArray("Targets", targets); tag.putLongArray("Points", points); if (pointOwner != null) tag.putUUID("PointOwner", pointOwner);
        if (batch != null) { CompoundTag work = new CompoundTag(); work.putInt("Type", batch.type()); work.put("Input", batch.input().save(lookup));
            if (!batch.output().isEmpty()) work.put("Output", batch.output().save(lookup)); work.putIntArray("Profile", batch.profile()); work.putInt("Copies", batch.copies()); work.putInt("Duration", batch.duration()); work.putInt("Progress", progress); tag.put("Batch", work); }
        mainNode.saveToNBT(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        // Items are reset to empty before loading so slots missing from the tag do not keep old
        // stacks.
        super.loadAdditional(tag, lookup); items = NonNullList.withSize(SIZE, ItemStack.EMPTY); ContainerHelper.loadAllItems(tag, items, lookup); energy.load(tag.getDouble("StoredAE"));
        autoExport = tag.getBoolean("AutoExport"); outputSides = tag.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES; effectsDisabled = tag.getBoolean("EffectsDisabled");
        int[] savedTargets = tag.getIntArray("Targets"); long[] savedPoints = tag.getLongArray("Points"); pointOwner = tag.hasUUID("PointOwner") ? tag.getUUID("PointOwner") : null;
        // Targets are clamped per trait, negative points become 0, and entries missing from a
        // shorter saved array become 0.
        for (int i = 0; i < points.length; i++) { targets[i] = i < savedTargets.length ? GeneBankTraits.at(i).clamp(savedTargets[i]) : 0; points[i] = i < savedPoints.length ? Math.max(0, savedPoints[i]) : 0; }
        // All transient and visual state is cleared. A missing Batch tag reads as type 0, so no
        // batch is restored.
        batch = null; visualPhase = 0; progress = 0; visualSample = false; pressStart = Long.MIN_VALUE; CompoundTag work = tag.getCompound("Batch"); int type = work.getInt("Type"); int copies = work.getInt("Copies"); int duration = work.getInt("Duration");
        ItemStack input = ItemStack.parseOptional(lookup, work.getCompound("Input")), output = ItemStack.parseOptional(lookup, work.getCompound("Output")); int[] profile = work.getIntArray("Profile");
        // The type test comes first so TICKS[type] is never indexed with another value. A batch is
        // kept only with 1 to 256 copies, a duration within its base, no output for extraction,
        // and a one-item output plus a full profile for modification.
        if ((type == EXTRACT || type == MODIFY) && !input.isEmpty() && copies > 0 && copies <= 256 && duration > 0 && duration <= TICKS[type] && (type == EXTRACT && output.isEmpty() || type == MODIFY && output.getCount() == 1 && profile.length == points.length)) {
            for (int i = 0; i < profile.length && i < points.length; i++) profile[i] = GeneBankTraits.at(i).clamp(profile[i]);
            // Progress is kept below the duration, so a restored batch needs at least one more
            // tick to finish.
            batch = new Batch(type, input.copyWithCount(1), output, profile, copies, duration); progress = Math.clamp(work.getInt("Progress"), 0, duration - 1);
        }
        mainNode.loadFromNBT(tag);
    }
}
