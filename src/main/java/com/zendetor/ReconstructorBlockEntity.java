/*
 * Runs an AE2-networked machine that turns the item in its input slot into a recipe's output,
 * paying for each craft from its own AE energy buffer. serverTick is the only driver on the
 * server. Each tick it tops up the buffer from the grid, pushes output to neighbours every fourth
 * game tick, and then runs processTick. processTick builds a batch of parallel crafts, advances
 * its progress, and on completion consumes input and energy and fills the output slot. The shown
 * item and the beam window reach clients through update tags. Settings reach the menu through a
 * ContainerData, and an unfinished batch is saved and checked again on load.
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
import com.zendetor.grower.TimeCrystalGrowerItems;
import com.zendetor.processing.MachineTime;
import com.zendetor.reconstructor.ReconstructorBatch;
import com.zendetor.reconstructor.ReconstructorRecipes;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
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

/**
 * Slot 0 holds the input, slot 1 the output, and slots 2 through 5 hold speed cards; the grid
 * node, energy buffer, batch and display state all live on this one instance.
 */
public final class ReconstructorBlockEntity extends BaseContainerBlockEntity
        implements IGridConnectedBlockEntity, IAEPowerStorage, WorldlyContainer, MachineTime.Target {
    /**
     * Returned through machineTime() so that MachineTime.enter(this) can decide each tick whether
     * the machine runs at all.
     */
    private final MachineTime.State machineTime = new MachineTime.State();
    public static final String ID = "ae_atomic_reconstructor";
    public static final int INPUT = 0;
    public static final int OUTPUT = 1;
    public static final int UPGRADE = 2;
    public static final int SIZE = 6;
    /**
     * After a completed craft, game time plus this value is stored in beamUntil; updateDisplay
     * clears it once game time reaches that point.
     */
    public static final int BEAM_TICKS = 10;
    /**
     * Charging is only attempted while stored power is below this amount, and getAEMaxPower
     * reports it as the maximum.
     */
    public static final int CAPACITY_AE = 1_000_000;

    @Override
    public MachineTime.State machineTime() {
        return machineTime;
    }

    /**
     * Replaced as a whole by setItems and by loadAdditional, so code must not keep a reference to
     * an older list.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * setChanged is passed to the storage as a callback, so changes to stored power can mark the
     * block dirty.
     */
    private final DissolutionEnergyStorage energy = new DissolutionEnergyStorage(this::setChanged, CAPACITY_AE);
    /**
     * Wraps the same buffer, so Forge energy and AE power draw on one shared store.
     */
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    /**
     * The node needs a channel, connects on all six sides and draws no idle power; registering
     * this as an IAEPowerStorage service makes the buffer visible to the grid.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this,
                    BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setVisualRepresentation(ModBlocks.AE_ATOMIC_RECONSTRUCTOR.get())
            .addService(IAEPowerStorage.class, this);
    private boolean autoExport;
    private boolean effectsDisabled;
    /**
     * Bitmask of InfusionOutputSide masks, read relative to the block's facing by outputAllowed
     * and pushAdjacent.
     */
    private int outputSides;
    private int progress;
    /**
     * Null while idle; progress counts toward batch.duration() only while a batch exists.
     */
    private ReconstructorBatch batch;
    /**
     * A one-item copy that is sent to clients; it is empty while effects are off or a beam is
     * showing.
     */
    private ItemStack displayed = ItemStack.EMPTY;
    /**
     * The game time at which the beam ends; 0 means no beam.
     */
    private long beamUntil;

    /**
     * Index 0 is auto-export, 1 is output sides, 2 is progress, 3 is batch duration (0 when idle)
     * and 4 is effects-disabled; the count of 5 matches these slots.
     */
    private final ContainerData settings = new ContainerData() {
        public int get(int index) {
            return switch (index) {
                case 0 -> autoExport ? 1 : 0;
                case 1 -> outputSides;
                case 2 -> progress;
                case 3 -> batch == null ? 0 : batch.duration();
                case 4 -> effectsDisabled ? 1 : 0;
                default -> 0;
            };
        }

        // Only indexes 0, 1 and 4 can be written; writes to any other index return before
        // setChanged.
        public void set(int index, int value) {
            if (index == 0)
                autoExport = value != 0;
            else if (index == 1)
                outputSides = value & InfusionOutputSide.ALL_SIDES;
            else if (index == 4) {
                effectsDisabled = value != 0;
                // Turning effects off ends a running beam at once.
                if (effectsDisabled)
                    beamUntil = 0;
                // A forced update sends the new flag to clients even when the shown item is
                // unchanged.
                if (level != null && !level.isClientSide)
                    updateDisplay(true);
            } else
                return;
            setChanged();
        }

        public int getCount() {
            return 5;
        }
    };

    public ReconstructorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_ATOMIC_RECONSTRUCTOR.get(), pos, state);
    }

    public int getContainerSize() {
        return SIZE;
    }

    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    protected void setItems(NonNullList<ItemStack> value) {
        items = value;
    }

    protected Component getDefaultName() {
        return Component.translatable("block.ae2mm.ae_atomic_reconstructor");
    }

    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new ReconstructorMenu(id, inventory, this);
    }

    public ContainerData getSettings() {
        return settings;
    }

    public boolean effectsDisabled() {
        return effectsDisabled;
    }

    public long beamUntil() {
        return beamUntil;
    }

    public ItemStack displayedMaterial() {
        return displayed;
    }

    /**
     * The input slot takes only items that have a recipe, and slots 2 to 5 take only items with
     * positive speed steps; the output slot (1) fails both tests, so nothing can be placed there.
     */
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == INPUT ? ReconstructorRecipes.find(level, stack) != null
                : slot >= UPGRADE && slot < SIZE && TimeCrystalGrowerItems.speedSteps(stack) > 0;
    }

    /**
     * Puts one card into each empty upgrade slot until the stack's count is used up, and returns
     * how many were placed without shrinking the stack. For example, a stack of 3 with only slots
     * 2 and 4 empty places 2 and returns 2, so the caller must subtract that number.
     */
    public int installCards(ItemStack stack) {
        if (TimeCrystalGrowerItems.speedSteps(stack) == 0)
            return 0;
        int moved = 0;
        for (int slot = UPGRADE; slot < SIZE && moved < stack.getCount(); slot++)
            if (getItem(slot).isEmpty()) {
                setItem(slot, stack.copyWithCount(1));
                moved++;
            }
        return moved;
    }

    /**
     * Maps each side through the current facing to a world direction and tests that side's bit; a
     * null direction, or one that no side maps to, is refused.
     */
    private boolean outputAllowed(Direction direction) {
        if (direction == null)
            return false;
        Direction front = getBlockState().getValue(ReconstructorBlock.FACING);
        for (InfusionOutputSide side : InfusionOutputSide.values())
            if (side.worldDirection(front) == direction)
                return (outputSides & side.mask()) != 0;
        return false;
    }

    /**
     * Every face exposes both slots; the per-slot checks below decide what can actually move.
     */
    public int[] getSlotsForFace(Direction direction) {
        return new int[] { INPUT, OUTPUT };
    }

    /**
     * Refuses stacks larger than either the container limit or the item's own maximum, and
     * otherwise applies the same recipe check as canPlaceItem.
     */
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction direction) {
        return slot == INPUT && stack.getCount() <= Math.min(getMaxStackSize(), stack.getMaxStackSize())
                && canPlaceItem(slot, stack);
    }

    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        return slot == OUTPUT && outputAllowed(direction);
    }

    /**
     * Builds a two-slot view over the input and output slots, capturing side so that extraction
     * follows the output-side mask. getStackInSlot returns copies, so callers cannot change the
     * slots directly.
     */
    public IItemHandler getAutomationInventory(Direction side) {
        return new IItemHandler() {
            public int getSlots() {
                return 2;
            }

            private void check(int slot) {
                if (slot < 0 || slot >= 2)
                    throw new IndexOutOfBoundsException(slot);
            }

            public ItemStack getStackInSlot(int slot) {
                check(slot);
                return getItem(slot).copy();
            }

            public int getSlotLimit(int slot) {
                check(slot);
                return getMaxStackSize();
            }

            public boolean isItemValid(int slot, ItemStack stack) {
                check(slot);
                return slot == INPUT && ReconstructorBlockEntity.this.canPlaceItem(slot, stack);
            }

            // Only the input slot accepts items, and only the same item with the same components
            // can be merged in. For example, with a limit of 64, 60 items present and 10 offered,
            // room is 4, the slot becomes 64 and 6 are returned. If more than the limit is already
            // present, room is negative and count clamps to 0.
            public ItemStack insertItem(int slot, ItemStack offered, boolean simulate) {
                if (!isItemValid(slot, offered))
                    return offered;
                ItemStack present = getItem(INPUT);
                if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, offered))
                    return offered;
                int room = Math.min(getSlotLimit(slot), offered.getMaxStackSize()) - present.getCount();
                int count = Math.max(0, Math.min(room, offered.getCount()));
                if (!simulate && count > 0)
                    setItem(INPUT, offered.copyWithCount(present.getCount() + count));
                return offered.copyWithCount(offered.getCount() - count);
            }

            // The amount taken is capped by the request, the item's maximum stack size and the
            // count present; a simulated call returns a copy and changes nothing.
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                check(slot);
                if (slot != OUTPUT || amount <= 0 || !outputAllowed(side))
                    return ItemStack.EMPTY;
                ItemStack present = getItem(OUTPUT);
                int count = Math.min(Math.min(amount, present.getMaxStackSize()), present.getCount());
                return simulate ? present.copyWithCount(count) : removeItem(OUTPUT, count);
            }
        };
    }

    /**
     * Walks the sides in enum order and stops as soon as the output is empty. It skips sides that
     * are disabled or lie in unloaded chunks, offers the whole output stack to the neighbour's
     * handler on the facing face, and removes only what was accepted.
     */
    private void pushAdjacent() {
        if (!autoExport || outputSides == 0)
            return;
        Direction front = getBlockState().getValue(ReconstructorBlock.FACING);
        for (InfusionOutputSide side : InfusionOutputSide.values()) {
            if (getItem(OUTPUT).isEmpty())
                return;
            if ((outputSides & side.mask()) == 0)
                continue;
            Direction direction = side.worldDirection(front);
            BlockPos pos = worldPosition.relative(direction);
            if (!level.hasChunkAt(pos))
                continue;
            IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK, pos,
                    direction.getOpposite());
            if (target != null) {
                ItemStack present = getItem(OUTPUT);
                ItemStack rejected = BulkItemExport.insert(target, present);
                int accepted = present.getCount() - rejected.getCount();
                if (accepted > 0)
                    removeItem(OUTPUT, accepted);
            }
        }
    }

    /**
     * The order is: machine-time gate, charging, export, processing, then display. A finished
     * craft with effects on starts the beam, forces a client update and plays the laser.
     */
    public void serverTick() {
        if (!MachineTime.enter(this))
            return;
        if (level == null || level.isClientSide || isRemoved())
            return;
        boolean active = mainNode.isActive();
        // Charging happens only while the node is active and the buffer has room.
        if (active && getAECurrentPower() < CAPACITY_AE)
            mainNode.ifPresent(grid -> DissolutionCharging.charge(energy,
                    FactoryEnergy.source(grid, IActionSource.ofMachine(this))));
        // Export runs only on game ticks divisible by 4.
        if (level.getGameTime() % 4 == 0)
            pushAdjacent();
        boolean completed = processTick(active);
        if (completed && !effectsDisabled) {
            beamUntil = level.getGameTime() + BEAM_TICKS;
            updateDisplay(true);
            ReconstructorRecipes.playLaser(level, worldPosition);
        } else
            updateDisplay(false);
    }

    /**
     * Returns true only on the tick that finishes a batch; an inactive node does nothing, which
     * keeps any current progress.
     */
    boolean processTick(boolean active) {
        if (!active)
            return false;
        ItemStack input = getItem(INPUT);
        ReconstructorRecipes.Match match = ReconstructorRecipes.find(level, input);
        // When the input no longer matches the running batch, for example because it was removed
        // or swapped, the batch and its progress are dropped so it cannot finish on different
        // input.
        if (batch != null && !batch.matches(input, match)) {
            batch = null;
            progress = 0;
            setChanged();
        }
        if (match == null)
            return false;
        ItemStack output = getItem(OUTPUT);
        // A new batch sums speed steps over slots 2 to 5 to get its duration and asks MachineTime
        // for a parallel limit. ReconstructorBatch.fit then chooses the count from the input, the
        // output, stored power and that limit; a count of zero or less starts nothing.
        if (batch == null) {
            int speedSteps = 0;
            for (int slot = UPGRADE; slot < SIZE; slot++)
                speedSteps += TimeCrystalGrowerItems.speedSteps(getItem(slot));
            int duration = ReconstructorBatch.duration(speedSteps);
            int limit = MachineTime.parallel(match.id(), ReconstructorBatch.MAX_PARALLEL, duration);
            int count = ReconstructorBatch.fit(input, output, match, getAECurrentPower(), limit);
            if (count <= 0)
                return false;
            // Stores single copies so that later slot changes do not alter the batch's record.
            batch = new ReconstructorBatch(match.id(), input.copyWithCount(1), match.output().copy(),
                    match.energyFe(), count, duration);
        }
        // produced is the batch count times the output per craft; for example, 4 crafts yielding 2
        // items each gives 8. Cost uses the current match's energyAe, and a shortage of power or
        // output room stalls progress without resetting it.
        int produced = batch.count() * batch.output().getCount();
        double cost = batch.count() * match.energyAe();
        if (getAECurrentPower() < cost
                || ReconstructorBatch.outputRoom(output, batch.output()) < produced)
            return false;
        // Until progress reaches the duration, the tick only marks the block dirty.
        progress = MachineTime.advance(batch.recipe(), progress, batch.duration());
        if (progress < batch.duration()) {
            setChanged();
            return false;
        }
        // Energy is taken only when the batch completes, not on every tick.
        if (cost > 0)
            extractAEPower(cost, Actionable.MODULATE, PowerMultiplier.ONE);
        removeItem(INPUT, batch.count());
        // Adds the produced items to whatever the output slot already held.
        setItem(OUTPUT, batch.output().copyWithCount(output.getCount() + produced));
        MachineTime.completed(batch.count());
        batch = null;
        progress = 0;
        setChanged();
        return true;
    }

    /**
     * Clears an expired beam, then hides the input while effects are off or a beam is running. An
     * unforced call sends a client update only when the item or its components differ from what is
     * shown.
     */
    private void updateDisplay(boolean force) {
        if (beamUntil != 0 && beamUntil <= level.getGameTime())
            beamUntil = 0;
        ItemStack material = effectsDisabled || beamUntil != 0 ? ItemStack.EMPTY
                : getItem(INPUT);
        if (!force && ItemStack.isSameItemSameComponents(displayed, material))
            return;
        displayed = material.isEmpty() ? ItemStack.EMPTY : material.copyWithCount(1);
        BlockState state = getBlockState();
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    /**
     * Carries only visual state; "Display" is left out when empty, and parsing the missing
     * compound on the client yields an empty stack.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        if (!displayed.isEmpty())
            tag.put("Display", displayed.save(lookup));
        tag.putLong("BeamUntil", beamUntil);
        tag.putBoolean("EffectsDisabled", effectsDisabled);
        return tag;
    }

    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookup) {
        displayed = ItemStack.parseOptional(lookup, tag.getCompound("Display"));
        beamUntil = tag.getLong("BeamUntil");
        effectsDisabled = tag.getBoolean("EffectsDisabled");
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
            HolderLookup.Provider lookup) {
        // Packet data goes through the same path as the initial update tag.
        handleUpdateTag(packet.getTag(), lookup);
    }

    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    public void saveChanges() {
        setChanged();
    }

    public void setOwner(Player player) {
        mainNode.setOwningPlayer(player);
    }

    public IEnergyStorage getForgeEnergyStorage() {
        return forgeEnergy;
    }

    /**
     * Node creation is deferred to the first tick, on the server only, and is skipped if the node
     * is already ready or the block has been removed.
     */
    public void clearRemoved() {
        super.clearRemoved();
        GridHelper.onFirstTick(this, machine -> {
            if (!machine.isRemoved() && machine.level != null && !machine.level.isClientSide
                    && !machine.mainNode.isReady())
                machine.mainNode.create(machine.level, machine.worldPosition);
        });
    }

    /**
     * The node is destroyed both on removal and on chunk unload, so the grid does not keep a
     * detached machine.
     */
    public void setRemoved() {
        mainNode.destroy();
        super.setRemoved();
    }

    public void onChunkUnloaded() {
        mainNode.destroy();
        super.onChunkUnloaded();
    }

    public double injectAEPower(double amount, Actionable mode) {
        return energy.injectAEPower(amount, mode);
    }

    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        return energy.extractAEPower(amount, mode, multiplier);
    }

    public double getAECurrentPower() {
        return energy.getAECurrentPower();
    }

    public double getAEMaxPower() {
        return CAPACITY_AE;
    }

    /**
     * Reports the buffer as not being public network power storage.
     */
    public boolean isAEPublicPowerStorage() {
        return false;
    }

    public AccessRestriction getPowerFlow() {
        return energy.getPowerFlow();
    }

    /**
     * Saves an unfinished batch together with its progress; beamUntil and the shown item are not
     * saved, because loading resets them.
     */
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        ContainerHelper.saveAllItems(tag, items, lookup);
        tag.putDouble("StoredAE", getAECurrentPower());
        tag.putBoolean("AutoExport", autoExport);
        tag.putInt("OutputSides", outputSides);
        tag.putBoolean("EffectsDisabled", effectsDisabled);
        if (batch != null) {
            CompoundTag work = new CompoundTag();
            work.putString("Recipe", batch.recipe().toString());
            work.put("Input", batch.input().save(lookup));
            work.put("Output", batch.output().save(lookup));
            work.putInt("EnergyFE", batch.energyFe());
            work.putInt("Count", batch.count());
            work.putInt("Duration", batch.duration());
            work.putInt("Progress", progress);
            tag.put("Batch", work);
        }
        mainNode.saveToNBT(tag);
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // A fresh list makes slots missing from the tag load as empty instead of keeping old
        // items.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, lookup);
        energy.load(tag.getDouble("StoredAE"));
        autoExport = tag.getBoolean("AutoExport");
        outputSides = tag.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES;
        effectsDisabled = tag.getBoolean("EffectsDisabled");
        beamUntil = 0;
        displayed = ItemStack.EMPTY;
        // Transient state is reset first, so an invalid or missing batch leaves the machine idle.
        batch = null;
        progress = 0;
        // A missing "Batch" tag gives empty compounds, so the input parses as empty and no batch
        // is rebuilt.
        CompoundTag work = tag.getCompound("Batch");
        ResourceLocation recipe = ResourceLocation.tryParse(work.getString("Recipe"));
        ItemStack input = ItemStack.parseOptional(lookup, work.getCompound("Input"));
        ItemStack output = ItemStack.parseOptional(lookup, work.getCompound("Output"));
        int count = work.getInt("Count");
        int duration = work.getInt("Duration");
        int fee = work.getInt("EnergyFE");
        // The batch is rebuilt only when the recipe parses, both stacks are present, the count is
        // between 1 and MAX_PARALLEL, the duration is between 4 and BASE_TICKS, and the fee is not
        // negative.
        if (recipe != null && !input.isEmpty() && !output.isEmpty() && count > 0
                && count <= ReconstructorBatch.MAX_PARALLEL && duration >= 4
                && duration <= ReconstructorBatch.BASE_TICKS && fee >= 0) {
            batch = new ReconstructorBatch(recipe, input.copyWithCount(1), output, fee, count, duration);
            // Clamping to duration minus 1 means a loaded batch always needs at least one more
            // tick, which checks power and room, before it completes.
            progress = Math.clamp(work.getInt("Progress"), 0, duration - 1);
        }
        mainNode.loadFromNBT(tag);
    }
}
