/*
 * Runs a three-input bee nest machine that crafts from grid-supplied AE power and can push its
 * results out by itself. Each server tick tops up an internal AE buffer from the grid, then finds
 * the first recipe that matches slots 0 to 2 and starts a batch. The batch's parallel copy count
 * is fixed when it starts and is limited by free output space, stored power and input supply.
 * Progress advances each tick, and power and inputs are consumed only when the batch completes.
 * Inputs, output, enabled export sides and any running batch are saved to NBT and checked again
 * when loaded.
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
import com.zendetor.beenest.BeeNestRecipes;
import com.zendetor.dissolution.DissolutionCharging;
import com.zendetor.dissolution.DissolutionEnergyStorage;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.grower.TimeCrystalGrowerItems;
import com.zendetor.processing.MachineTime;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The block entity registers itself as the grid node's IAEPowerStorage service and exposes only
 * slots 0 to 3 to hoppers and item handlers.
 */
public final class BeeNestBlockEntity extends BaseContainerBlockEntity implements IGridConnectedBlockEntity,
        IAEPowerStorage, WorldlyContainer,
        MachineTime.Target {

    public static final String ID = "ae_bee_nest";
    public static final int INPUT_COUNT = 3;
    /**
     * The output slot is index 3, directly after the three inputs.
     */
    public static final int OUTPUT = INPUT_COUNT;
    /**
     * Slots 4 through 7, up to SIZE, hold up to four speed or overclock cards.
     */
    public static final int UPGRADE = INPUT_COUNT + 1;
    public static final int SIZE = 8;
    /**
     * Also the upper bound for a saved batch fee accepted by loadAdditional.
     */
    public static final int CAPACITY_AE = 256000;

    private final MachineTime.State machineTime = new MachineTime.State();
    /**
     * Every change to the stored power calls setChanged, so the buffer is saved without extra
     * bookkeeping.
     */
    private final DissolutionEnergyStorage energy = new DissolutionEnergyStorage(
            this::setChanged, CAPACITY_AE);
    /**
     * Forge energy view over the same buffer, handed out by getForgeEnergyStorage.
     */
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    /**
     * The node needs a channel, has no idle drain, connects on all six sides and is saved under
     * the "MainNode" tag.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0.0D)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setVisualRepresentation(ModBlocks.AE_BEE_NEST.get())
            .addService(IAEPowerStorage.class, this);
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private boolean autoExport;
    // Bit mask of enabled output sides, one bit per InfusionOutputSide.
    private int outputSides;
    /**
     * Ticks accumulated toward batch.duration(); it returns to 0 whenever the batch is dropped or
     * finishes.
     */
    private int progress;
    /**
     * Null while nothing is in progress; otherwise it pins the recipe and copy count chosen when
     * the batch started.
     */
    private Batch batch;

    /**
     * Snapshot taken when a batch starts: per-copy input stacks, the result, the per-copy fee, the
     * parallel copy count and the duration that was computed from the cards at that moment.
     */
    private record Batch(ResourceLocation recipe, List<ItemStack> inputs, ItemStack output,
            double fee, int copies, int duration) {

        /**
         * Confirms the batch is still valid: same recipe id, fee and output, and each slot still
         * holds the same item and components with the same per-copy amount. Each slot must also
         * hold enough for every copy; for example, an amount of 2 with 3 copies needs at least 6
         * items.
         */
        boolean matches(BeeNestRecipes.Entry entry, BeeNestBlockEntity host) {
            if (entry == null || !recipe.equals(entry.id()) || fee != entry.fee()
                    || !ItemStack.matches(output, entry.output()) || !entry.matches(host::getItem)) {
                return false;
            }
            for (int slot = 0; slot < INPUT_COUNT; slot++) {
                var present = host.getItem(slot);
                var expected = inputs.get(slot);
                if (!ItemStack.isSameItemSameComponents(expected, present)
                        || expected.getCount() != entry.amounts().get(slot)
                        || present.getCount() < expected.getCount() * copies) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Four values synced to the menu: 0 is the auto-export flag, 1 is the side mask, 2 is progress
     * and 3 is the batch duration, or 0 when idle.
     */
    private final ContainerData settings = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> autoExport ? 1 : 0;
                case 1 -> outputSides;
                case 2 -> progress;
                case 3 -> batch == null ? 0 : batch.duration();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> autoExport = value != 0;
                // Only bits inside ALL_SIDES are kept, so a menu cannot enable sides that do not
                // exist.
                case 1 -> outputSides = value & InfusionOutputSide.ALL_SIDES;
                // Indexes 2 and 3 are read-only from the menu; writes to them return early and do
                // not mark the block dirty.
                default -> {
                    return;
                }
            }
            setChanged();
        }

        @Override
        public int getCount() {
            return 4;
        }
    };

    public BeeNestBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_BEE_NEST.get(), pos, state);
    }

    @Override
    public MachineTime.State machineTime() {
        return machineTime;
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> value) {
        items = value;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.ae2mm.ae_bee_nest");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new BeeNestMenu(id, inventory, this);
    }

    public ContainerData getSettings() {
        return settings;
    }

    /**
     * A stack is accepted only for slots 0 to 2, only if it is non-empty, and only if at least one
     * recipe accepts it in that exact slot.
     */
    public static boolean acceptsInput(Level level, int slot, ItemStack stack) {
        return slot >= 0 && slot < INPUT_COUNT && !stack.isEmpty()
                && BeeNestRecipes.all(level).stream().anyMatch(entry -> entry.accepts(slot, stack));
    }

    /**
     * Card slots take anything with a positive speed step. Every other index, including output
     * slot 3, goes to acceptsInput, which rejects index 3 because it is not below INPUT_COUNT.
     */
    @Override
    public boolean canPlaceItem(int index, ItemStack stack) {
        return index >= UPGRADE && index < SIZE
                ? TimeCrystalGrowerItems.speedSteps(stack) > 0
                : acceptsInput(level, index, stack);
    }

    /**
     * Puts one card into each empty card slot, up to the stack's count, and returns how many were
     * placed. It does not shrink the given stack, so the caller must do that. For example, a stack
     * of 3 with only slots 4 and 6 empty places 2.
     */
    public int installCards(ItemStack stack) {
        if (TimeCrystalGrowerItems.speedSteps(stack) == 0) {
            return 0;
        }
        int moved = 0;
        for (
                int slot = UPGRADE;
                slot < SIZE && moved < stack.getCount();
                slot++
        ) {
            if (getItem(slot).isEmpty()) {
                setItem(slot, stack.copyWithCount(1));
                moved++;
            }
        }
        return moved;
    }

    /**
     * Converts a world direction to an InfusionOutputSide relative to the block's FACING and
     * checks that side's bit in outputSides. A null direction, or one that no side maps to, is
     * refused.
     */
    private boolean outputAllowed(Direction direction) {
        if (direction == null) {
            return false;
        }
        var front = getBlockState().getValue(BeeNestBlock.FACING);
        for (var side : InfusionOutputSide.values()) {
            if (side.worldDirection(front) == direction) {
                return (outputSides & side.mask()) != 0;
            }
        }
        return false;
    }

    /**
     * Every face lists the same four slots; the face only matters in the place and take checks
     * below.
     */
    @Override
    public int[] getSlotsForFace(Direction direction) {
        return new int[] { 0, 1, 2, OUTPUT };
    }

    @Override
    public boolean canPlaceItemThroughFace(int index, ItemStack stack, Direction direction) {
        // Faces can insert only into input slots, and only stacks no larger than their own maximum
        // stack size.
        return index >= 0 && index < INPUT_COUNT && stack.getCount() <= stack.getMaxStackSize()
                && canPlaceItem(index, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction direction) {
        return index == OUTPUT && outputAllowed(direction);
    }

    /**
     * Returns a fresh handler over slots 0 to 3 that captures the queried side, so extraction is
     * limited to enabled output sides. The card slots are not reachable through it.
     */
    public IItemHandler getAutomationInventory(Direction side) {
        return new IItemHandler() {
            @Override
            public int getSlots() {
                return INPUT_COUNT + 1;
            }

            private void check(int slot) {
                // Throws IndexOutOfBoundsException for any slot outside 0 to 3.
                Objects.checkIndex(slot, INPUT_COUNT + 1);
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                check(slot);
                // Returns a copy, so handler callers cannot change the stored stack in place.
                return BeeNestBlockEntity.this.getItem(slot).copy();
            }

            @Override
            public int getSlotLimit(int slot) {
                check(slot);
                return BeeNestBlockEntity.this.getMaxStackSize();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                check(slot);
                // The output slot never accepts insertion, whatever the item.
                return slot < INPUT_COUNT && BeeNestBlockEntity.this.canPlaceItem(slot, stack);
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack offered, boolean simulate) {
                // isItemValid also runs the slot index check, so a bad slot throws here instead of
                // returning.
                if (!isItemValid(slot, offered)) {
                    return offered;
                }
                var present = BeeNestBlockEntity.this.getItem(slot);
                if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, offered)) {
                    return offered;
                }
                // Room is the smaller of the container limit and the item's stack size, minus what
                // is already there. With a limit of 64, 40 present and 30 offered, 24 are inserted
                // and a remainder of 6 is returned.
                var count = Math.min(offered.getCount(),
                        Math.min(getSlotLimit(slot), offered.getMaxStackSize()) - present.getCount());
                if (count <= 0) {
                    return offered;
                }
                if (!simulate) {
                    BeeNestBlockEntity.this.setItem(slot, offered.copyWithCount(present.getCount() + count));
                }
                return offered.copyWithCount(offered.getCount() - count);
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                check(slot);
                // Only the output slot, with a positive amount and on an enabled side, can be
                // drained.
                if (slot != OUTPUT || amount <= 0 || !BeeNestBlockEntity.this.outputAllowed(side)) {
                    return ItemStack.EMPTY;
                }
                var present = BeeNestBlockEntity.this.getItem(OUTPUT);
                // When the output is empty the count is 0, so an empty stack is returned.
                var count = Math.min(amount, Math.min(present.getCount(), present.getMaxStackSize()));
                return simulate ? present.copyWithCount(count) : BeeNestBlockEntity.this.removeItem(OUTPUT, count);
            }
        };
    }

    /**
     * Pushes the output into neighbours on enabled sides, in InfusionOutputSide order. The output
     * is read again on each pass because an earlier side may have taken part or all of it.
     */
    private void pushAdjacent() {
        if (!autoExport || outputSides == 0 || getItem(OUTPUT).isEmpty()) {
            return;
        }
        var front = getBlockState().getValue(BeeNestBlock.FACING);
        for (var side : InfusionOutputSide.values()) {
            var present = getItem(OUTPUT);
            if (present.isEmpty()) {
                return;
            }
            if ((outputSides & side.mask()) == 0) {
                continue;
            }
            var direction = side.worldDirection(front);
            var pos = worldPosition.relative(direction);
            // Neighbours in unloaded chunks are skipped so that exporting never loads a chunk.
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            // The handler is requested on the neighbour's face that points back at this block.
            var target = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, direction.getOpposite());
            if (target == null) {
                continue;
            }
            // BulkItemExport.insert returns the remainder, so the accepted amount is the
            // difference; only that many items are removed here.
            var accepted = present.getCount() - BulkItemExport.insert(target, present).getCount();
            if (accepted > 0) {
                removeItem(OUTPUT, accepted);
            }
        }
    }

    public void serverTick() {
        // MachineTime.enter is checked first, and this method does nothing on the client or after
        // removal.
        if (!MachineTime.enter(this) || level == null || level.isClientSide || isRemoved()) {
            return;
        }
        var active = mainNode.isActive();
        // Power is drawn from the grid only while the node is active and the buffer is below
        // capacity.
        if (active && getAECurrentPower() < CAPACITY_AE) {
            mainNode.ifPresent(
                    grid -> DissolutionCharging.charge(
                            energy,
                            FactoryEnergy.source(grid, IActionSource.ofMachine(this))));
        }
        var completed = processTick(active);
        // Exports right after a batch completes, and otherwise on game ticks divisible by 4, such
        // as 1000 and 1004.
        if (completed || level.getGameTime() % 4L == 0L) {
            pushAdjacent();
        }
    }

    // Base time of 160 ticks, cut by 10% per speed card and 25% per overclock card, rounded up.
    static int duration(int speed, int overclock) {
        // Adding 99 before dividing by 100 rounds up. With two speed and two overclock cards the
        // percentage is 100 - 20 - 50 = 30, giving 48 ticks. Four overclock cards reach 0 percent,
        // and Math.max then holds the result at 1 tick.
        return Math.max(1, (BeeNestRecipes.BASE_TICKS * (100 - 10 * speed - 25 * overclock) + 99) / 100);
    }

    /**
     * Cards with speed step 1 count as speed and step 2 as overclock; any other value, including
     * empty slots, is ignored.
     */
    private int duration() {
        var speed = 0;
        var overclock = 0;
        for (
                int slot = UPGRADE;
                slot < SIZE;
                slot++
        ) {
            var card = TimeCrystalGrowerItems.speedSteps(getItem(slot));
            if (card == 1) {
                speed++;
            } else if (card == 2) {
                overclock++;
            }
        }
        return duration(speed, overclock);
    }

    /**
     * Entries are tried in list order and the first match wins; null means no recipe fits the
     * inputs.
     */
    private BeeNestRecipes.Entry match(List<BeeNestRecipes.Entry> entries) {
        for (var entry : entries) {
            if (entry.matches(this::getItem)) {
                return entry;
            }
        }
        return null;
    }

    boolean processTick(boolean active) {
        // An inactive node pauses the batch and keeps its progress, unlike an empty input, which
        // drops the batch.
        if (!active) {
            return false;
        }
        for (int slot = 0; slot < INPUT_COUNT; slot++) {
            if (getItem(slot).isEmpty()) {
                resetBatch();
                return false;
            }
        }
        return processTick(BeeNestRecipes.all(level));
    }

    boolean processTick(List<BeeNestRecipes.Entry> entries) {
        var entry = match(entries);
        // A batch whose recipe or inputs no longer match is dropped before anything else, so a
        // stale copy count or fee is never applied.
        if (batch != null && !batch.matches(entry, this)) {
            resetBatch();
        }
        if (entry == null) {
            return false;
        }
        var result = entry.output();
        var present = getItem(OUTPUT);
        // Room is 0 when the output holds a different item; otherwise it is the free space up to
        // the smaller stack limit.
        var room = present.isEmpty() || ItemStack.isSameItemSameComponents(result, present)
                ? Math.max(0, Math.min(getMaxStackSize(), result.getMaxStackSize()) - present.getCount())
                : 0;
        var available = getAECurrentPower();
        // For a new batch, copies are limited in turn by MachineTime.parallel, output room,
        // affordable fee and input supply. For example, a result count of 2 with room 10 gives 5,
        // a fee of 1000 with 3500 stored gives 3, and 5 items with an amount of 2 gives 2, so 2
        // copies start.
        if (batch == null) {
            var duration = duration();
            var count = MachineTime.parallel(entry.id(), 1, duration);
            count = Math.min(count, room / result.getCount());
            if (entry.fee() > 0.0D) {
                count = Math.min(count, (int) Math.floor(available / entry.fee()));
            }
            for (int slot = 0; slot < INPUT_COUNT; slot++) {
                count = Math.min(count, getItem(slot).getCount() / entry.amounts().get(slot));
            }
            if (count < 1) {
                return false;
            }
            var inputs = new ArrayList<ItemStack>(INPUT_COUNT);
            for (int slot = 0; slot < INPUT_COUNT; slot++) {
                // Only the per-copy amount is recorded for each slot; batch.matches multiplies it
                // by the copy count later.
                inputs.add(getItem(slot).copyWithCount(entry.amounts().get(slot)));
            }
            batch = new Batch(entry.id(), List.copyOf(inputs), result, entry.fee(), count, duration);
        }
        var count = batch.copies();
        var produced = count * result.getCount();
        var cost = count * entry.fee();
        // If room or power has dropped below what the whole batch needs, the batch waits in place
        // without advancing or resetting.
        if (room < produced || available < cost) {
            return false;
        }
        progress = MachineTime.advance(batch.recipe(), progress, batch.duration());
        // The block is marked dirty on each partial step so that saved progress stays current.
        if (progress < batch.duration()) {
            setChanged();
            return false;
        }
        // Power is charged once, at completion, for all copies together.
        if (cost > 0.0D) {
            extractAEPower(cost, Actionable.MODULATE, PowerMultiplier.ONE);
        }
        for (int slot = 0; slot < INPUT_COUNT; slot++) {
            removeItem(slot, count * entry.amounts().get(slot));
        }
        // present was read before the inputs were removed, and room was already checked against
        // produced, so the new count fits.
        setItem(OUTPUT, result.copyWithCount(present.getCount() + produced));
        MachineTime.completed(count);
        resetBatch();
        return true;
    }

    /**
     * Does nothing when there is no batch, so repeated calls while idle do not mark the block
     * dirty.
     */
    private void resetBatch() {
        if (batch == null) {
            return;
        }
        batch = null;
        progress = 0;
        setChanged();
    }

    @Override
    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    @Override
    public void saveChanges() {
        setChanged();
    }

    @Override
    public void setOwner(Player player) {
        mainNode.setOwningPlayer(player);
    }

    public IEnergyStorage getForgeEnergyStorage() {
        return forgeEnergy;
    }

    /**
     * Node creation is put off until the first tick and happens only on the server, only if the
     * block is still present and only if the node is not already ready.
     */
    @Override
    public void clearRemoved() {
        super.clearRemoved();
        GridHelper.onFirstTick(this, machine -> {
            if (!machine.isRemoved() && machine.level != null && !machine.level.isClientSide
                    && !machine.mainNode.isReady()) {
                machine.mainNode.create(machine.level, machine.worldPosition);
            }
        });
    }

    @Override
    public void setRemoved() {
        // Both removal and chunk unload destroy the node so the grid releases it.
        mainNode.destroy();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        mainNode.destroy();
        super.onChunkUnloaded();
    }

    @Override
    public double injectAEPower(double amount, Actionable mode) {
        return energy.injectAEPower(amount, mode);
    }

    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        return energy.extractAEPower(amount, mode, multiplier);
    }

    @Override
    public double getAECurrentPower() {
        return energy.getAECurrentPower();
    }

    @Override
    public double getAEMaxPower() {
        // The reported maximum is the constant capacity, not a value read from the buffer.
        return CAPACITY_AE;
    }

    @Override
    public boolean isAEPublicPowerStorage() {
        return false;
    }

    @Override
    public AccessRestriction getPowerFlow() {
        return energy.getPowerFlow();
    }

    /**
     * The batch section, including progress, is written only when a batch exists; loadAdditional
     * relies on its absence to start idle.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putDouble("StoredAE", getAECurrentPower());
        tag.putBoolean("AutoExport", autoExport);
        tag.putInt("OutputSides", outputSides);
        if (batch != null) {
            var work = new CompoundTag();
            work.putString("Recipe", batch.recipe().toString());
            for (int slot = 0; slot < INPUT_COUNT; slot++) {
                work.put("Input" + slot, batch.inputs().get(slot).save(registries));
            }
            work.put("Output", batch.output().save(registries));
            work.putDouble("Fee", batch.fee());
            work.putInt("Copies", batch.copies());
            work.putInt("Duration", batch.duration());
            work.putInt("Progress", progress);
            tag.put("Batch", work);
        }
        mainNode.saveToNBT(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A new list is built so that slots missing from the tag load as empty rather than keeping
        // stale stacks.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        energy.load(tag.getDouble("StoredAE"));
        autoExport = tag.getBoolean("AutoExport");
        outputSides = tag.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES;
        // State is cleared before parsing, so any failed check below leaves the machine idle with
        // no progress.
        batch = null;
        progress = 0;
        var work = tag.getCompound("Batch");
        // A string that cannot be parsed gives null, which blocks the restore.
        var recipe = ResourceLocation.tryParse(work.getString("Recipe"));
        var inputs = new ArrayList<ItemStack>(INPUT_COUNT);
        for (int slot = 0; slot < INPUT_COUNT; slot++) {
            inputs.add(ItemStack.parseOptional(registries, work.getCompound("Input" + slot)));
        }
        var output = ItemStack.parseOptional(registries, work.getCompound("Output"));
        var copies = work.getInt("Copies");
        var duration = work.getInt("Duration");
        var fee = work.getDouble("Fee");
        // Only restore a saved batch whose values are within sane bounds.
        if (recipe != null && !output.isEmpty() && inputs.stream().noneMatch(ItemStack::isEmpty)
                && copies > 0 && copies <= 256
                && duration >= 1 && duration <= BeeNestRecipes.BASE_TICKS
                && Double.isFinite(fee) && fee >= 0.0D && fee <= CAPACITY_AE) {
            // The restored batch still goes through batch.matches on the next tick, so a recipe
            // set that has since changed drops it at that point.
            batch = new Batch(recipe, List.copyOf(inputs), output, fee, copies, duration);
            // Progress is clamped to at most duration minus 1, so a loaded batch always needs at
            // least one more processTick before it completes.
            progress = Math.clamp(work.getInt("Progress"), 0, duration - 1);
        }
        // The node's saved data is read back under the same tag name that saveAdditional wrote.
        mainNode.loadFromNBT(tag);
    }
}
