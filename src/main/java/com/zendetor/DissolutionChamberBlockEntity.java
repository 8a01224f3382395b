/*
 * Runs a sixteen-slot processing machine on an AE2 grid. It has eight input slots, three output
 * slots, five upgrade slots, an input and an output fluid tank, and its own AE power buffer. Each
 * server tick passes through the time and multiplication gates, tops the buffer up from the grid,
 * lets DissolutionProcessor advance work through the Host callbacks, and every fourth game tick
 * pushes outputs to neighbours. Item and fluid access is filtered by side: inputs go in, and
 * outputs come out only on sides enabled in the outputSides bitmask, which is resolved against the
 * block's facing. Menu sync values, automation handlers and NBT persistence all read and write the
 * same fields.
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
import com.zendetor.dissolution.DissolutionProcessor;
import com.zendetor.dissolution.DissolutionRecipes;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.latex.LatexUpgrades;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationHost;
import com.zendetor.production.MultiplicationOutputs;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public final class DissolutionChamberBlockEntity extends BaseContainerBlockEntity
        implements IGridConnectedBlockEntity, IAEPowerStorage, WorldlyContainer,
        DissolutionProcessor.Host, MultiplicationHost, MachineTime.Target {

    /**
     * Consulted first in serverTick through MachineTime.enter, which can end the tick early.
     */
    private final MachineTime.State machineTime = new MachineTime.State();

    @Override
    public MachineTime.State machineTime() {
        return machineTime;
    }

    /**
     * Its tick() result can also end serverTick early, and its state is saved and loaded before
     * the items.
     */
    private final MultiplicationUpgrade multiplicationUpgrade = new MultiplicationUpgrade(this);

    public MultiplicationUpgrade multiplicationUpgrade() {
        return multiplicationUpgrade;
    }

    /**
     * Slot layout: 0..7 are inputs, 8..10 are outputs, and 11..15 are upgrade slots, so SIZE 16
     * leaves five upgrade slots.
     */
    public static final int INPUT_COUNT = 8;
    public static final int OUTPUT_START = 8;
    public static final int UPGRADE_START = 11;
    public static final int SIZE = 16;

    /**
     * Replaced wholesale in loadAdditional, so views must be taken per call rather than cached.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Both tanks are kept at or below DissolutionProcessor.CAPACITY by fill and by loadAdditional.
     */
    private FluidStack inputFluid = FluidStack.EMPTY;
    private FluidStack outputFluid = FluidStack.EMPTY;
    private boolean autoExport;
    /**
     * Holds a bitmask of InfusionOutputSide masks that are relative to the block's facing, and it
     * is always masked with ALL_SIDES when written.
     */
    private int outputSides;
    private final DissolutionProcessor processing = new DissolutionProcessor();
    private final DissolutionEnergyStorage energy =
            new DissolutionEnergyStorage(this::setChanged);
    /**
     * Wraps the same buffer as the AE side, so both power interfaces see one stored amount.
     */
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    /**
     * The node needs a channel, uses no idle power, connects on all six sides, and registers this
     * entity as an IAEPowerStorage service.
     */
    private final IManagedGridNode mainNode =
            GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
                    .setInWorldNode(true)
                    .setFlags(GridFlags.REQUIRE_CHANNEL)
                    .setTagName("MainNode")
                    .setIdlePowerUsage(0.0)
                    .setExposedOnSides(EnumSet.allOf(Direction.class))
                    .setVisualRepresentation(ModBlocks.AE_DISSOLUTION_CHAMBER_FRONT.get())
                    .addService(IAEPowerStorage.class, this);

    public DissolutionChamberBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_DISSOLUTION_CHAMBER_FRONT.get(), pos, state);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override protected NonNullList<ItemStack> getItems() { return items; }

    @Override protected void setItems(NonNullList<ItemStack> value) { items = value; }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.ae2mm.ae_dissolution_chamber_front");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new DissolutionChamberMenu(id, inventory, this);
    }

    public ContainerData getSettings() {
        return settings;
    }

    /**
     * Index layout: 0 is autoExport, 1 is outputSides, 2..5 hold the input fluid and 6..9 the
     * output fluid, 10 and 11 hold processing ticks and duration, and 12 holds the power
     * percentage. Each fluid's registry id and amount are split into low and high 16-bit halves.
     */
    private final ContainerData settings = new ContainerData() {
        @Override
        public int get(int i) {
            if (i >= 2 && i < 10) {
                FluidStack fluid = i < 6 ? inputFluid : outputFluid;
                // Example: i = 7 picks outputFluid, offset (7-2)%4 = 1 selects the fluid id, and
                // the value is shifted by 16 to give its high half. i = 4 gives inputFluid with
                // offset 2, which is the low half of its amount.
                int offset = (i - 2) % 4;
                int value = offset < 2
                        ? BuiltInRegistries.FLUID.getId(fluid.getFluid())
                        : fluid.getAmount();
                return value >>> (16 * (offset % 2)) & 0xFFFF;
            }

            return switch (i) {
                case 0 -> autoExport ? 1 : 0;
                case 1 -> outputSides;
                case 10 -> processing.ticks();
                case 11 -> processing.duration();
                // Floored percentage of the buffer, so 1500 of 2000 AE reads as 75.
                case 12 -> (int) Math.floor(100.0 * getAECurrentPower() / getAEMaxPower());
                default -> 0;
            };
        }

        @Override
        public void set(int i, int value) {
            switch (i) {
                case 0 -> autoExport = value != 0;
                case 1 -> outputSides = value & InfusionOutputSide.ALL_SIDES;
                // Only indices 0 and 1 are writable; any other index returns without marking the
                // entity changed.
                default -> { return; }
            }

            setChanged();
        }

        @Override
        public int getCount() {
            return 13;
        }
    };

    /**
     * Input slots take any non-empty stack. Every other slot, outputs included, is decided by
     * LatexUpgrades.accepts relative to UPGRADE_START.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot >= 0 && slot < INPUT_COUNT
                ? !stack.isEmpty()
                : LatexUpgrades.accepts(this, slot, stack, UPGRADE_START);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public void clearContent() {
        super.clearContent();
        setChanged();
    }

    /**
     * Server-only. Places cards into the first upgrade slot that accepts them and is empty or
     * holds the same item and components, then returns how many were added. The offered stack
     * itself is not shrunk, so the caller must deduct the returned count.
     */
    public int installUpgradeCards(ItemStack offered) {
        if (level == null || level.isClientSide || LatexUpgrades.kind(offered) < 0) return 0;

        for (int slot = UPGRADE_START; slot < SIZE; slot++) {
            if (!LatexUpgrades.accepts(this, slot, offered, UPGRADE_START)) continue;

            ItemStack present = getItem(slot);
            if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, offered)) {
                continue;
            }

            // Room is the smaller of the max stack size and the upgrade limit, minus what is
            // present. With limit 4, 3 present and 5 offered, count is min(5, 4-3) = 1. A slot
            // already over its limit gives a negative count and is skipped.
            int count = Math.min(
                    offered.getCount(),
                    Math.min(offered.getMaxStackSize(), LatexUpgrades.limit(offered))
                            - present.getCount());

            if (count > 0) {
                setItem(slot, offered.copyWithCount(present.getCount() + count));
                return count;
            }
        }

        return 0;
    }

    /**
     * A null side counts as enabled when any output side is on. Otherwise each InfusionOutputSide
     * is turned into a world direction from the current facing, and the first match decides; a
     * direction no side maps to is disabled.
     */
    private boolean outputEnabled(Direction direction) {
        if (direction == null) return outputSides != 0;

        Direction front =
                getBlockState().getValue(DissolutionChamberBlock.FACING);
        for (InfusionOutputSide side : InfusionOutputSide.values()) {
            if (side.worldDirection(front) == direction) {
                return (outputSides & side.mask()) != 0;
            }
        }

        return false;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Every face lists slots 0..10 and never the upgrade slots. Per-slot rules in the two face
        // checks below then limit inserts to inputs and extraction to outputs.
        return IntStream.range(0, UPGRADE_START).toArray();
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot >= 0 && slot < INPUT_COUNT && canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot >= OUTPUT_START && slot < UPGRADE_START && outputEnabled(side);
    }

    /**
     * Returns a new sided view of slots 0..10 on each call. Reads return copies, and every slot
     * reports a limit of 64.
     */
    public IItemHandler getAutomationInventory(Direction side) {
        return new IItemHandler() {
            private void check(int slot) {
                if (slot < 0 || slot >= UPGRADE_START) {
                    throw new IndexOutOfBoundsException(slot);
                }
            }

            @Override public int getSlots() { return UPGRADE_START; }

            @Override
            public ItemStack getStackInSlot(int slot) {
                check(slot);
                return getItem(slot).copy();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                check(slot);
                return canPlaceItemThroughFace(slot, stack, side);
            }

            @Override public int getSlotLimit(int slot) { check(slot); return 64; }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                check(slot);
                // isItemValid goes through canPlaceItemThroughFace, so inserts only ever land in
                // input slots.
                if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;

                ItemStack present = getItem(slot);
                if (!present.isEmpty()
                        && !ItemStack.isSameItemSameComponents(present, stack)) {
                    return stack;
                }

                // Room is min(64, max stack size) minus the present count, floored at zero. With
                // 60 present and 10 offered, 4 go in and a stack of 6 is returned. In simulate
                // mode nothing is written, but the same remainder is reported.
                int count = Math.min(
                        stack.getCount(),
                        Math.max(0, Math.min(64, stack.getMaxStackSize())
                                - present.getCount()));

                if (!simulate && count > 0) {
                    setItem(slot, stack.copyWithCount(present.getCount() + count));
                }

                return stack.copyWithCount(stack.getCount() - count);
            }

            @Override
            public ItemStack extractItem(int slot, int count, boolean simulate) {
                check(slot);
                // Extraction is allowed only from output slots and only through a side enabled in
                // outputSides.
                if (count <= 0 || !canTakeItemThroughFace(
                        slot, getItem(slot), side)) {
                    return ItemStack.EMPTY;
                }

                // The request is capped by the slot's count and its max stack size. Simulate
                // returns a copy; otherwise removeItem takes the items out of the slot.
                count = Math.min(
                        count,
                        Math.min(getItem(slot).getCount(), getItem(slot).getMaxStackSize()));

                return simulate
                        ? getItem(slot).copyWithCount(count)
                        : removeItem(slot, count);
            }
        };
    }

    /**
     * Tank 0 is the input tank and tank 1 the output tank. Copies are returned, so callers cannot
     * alter the stored fluid through them.
     */
    public FluidStack tankContents(int tank) {
        if (tank < 0 || tank > 1) throw new IndexOutOfBoundsException(tank);
        return tank == 0 ? inputFluid.copy() : outputFluid.copy();
    }

    /**
     * Two-tank view for capability queries on a side. Draining from it respects the output side
     * settings.
     */
    public IFluidHandler getFluidHandler(Direction side) {
        return fluidHandler(side, -1, false);
    }

    /**
     * Single-tank view for the menu, fixed on one tank and not subject to the side filter.
     */
    public IFluidHandler getGuiTank(int tank) {
        if (tank < 0 || tank > 1) throw new IndexOutOfBoundsException(tank);
        return fluidHandler(null, tank, true);
    }

    /**
     * With only = -1 the handler shows both tanks. With only set to 0 or 1 it shows one tank,
     * which callers address as index 0.
     */
    private IFluidHandler fluidHandler(Direction side, int only, boolean gui) {
        return new IFluidHandler() {
            private int index(int tank) {
                if (tank < 0 || tank >= getTanks()) throw new IndexOutOfBoundsException(tank);
                // In a single-tank view, index 0 maps to the fixed tank, and any other index
                // throws.
                return only < 0 ? tank : only;
            }

            @Override public int getTanks() { return only < 0 ? 2 : 1; }

            @Override public FluidStack getFluidInTank(int tank) {
                return tankContents(index(tank));
            }

            @Override public int getTankCapacity(int tank) {
                index(tank);
                return DissolutionProcessor.CAPACITY;
            }

            // Only the input tank accepts fluid, and only when it is empty or holds the same fluid
            // and components. In the GUI view of tank 1, index(0) resolves to 1, so nothing is
            // valid.
            @Override
            public boolean isFluidValid(int tank, FluidStack fluid) {
                return index(tank) == 0 && !fluid.isEmpty()
                        && (inputFluid.isEmpty()
                        || FluidStack.isSameFluidSameComponents(inputFluid, fluid));
            }

            @Override
            public int fill(FluidStack fluid, FluidAction action) {
                if (only == 1 || !isFluidValid(0, fluid)) return 0;

                // Fill is capped by the space left; with 200 mB free, a 500 mB offer fills 200.
                int count = Math.min(
                        fluid.getAmount(),
                        Math.max(0, DissolutionProcessor.CAPACITY - inputFluid.getAmount()));

                if (count > 0 && action.execute()) {
                    // Rebuilds the stack from the offered fluid; isFluidValid has already ensured
                    // it matches whatever was stored.
                    inputFluid = fluid.copyWithAmount(inputFluid.getAmount() + count);
                    setChanged();
                }

                return count;
            }

            // Side handlers drain only the output tank, while GUI views drain the tank they show.
            private int drainTank() {
                return gui ? only : 1;
            }

            @Override
            public FluidStack drain(FluidStack fluid, FluidAction action) {
                // The stack form checks the requested fluid against the drainable tank, then
                // reuses the amount form.
                return fluid.isEmpty()
                        || !FluidStack.isSameFluidSameComponents(tankContents(drainTank()), fluid)
                        ? FluidStack.EMPTY
                        : drain(fluid.getAmount(), action);
            }

            @Override
            public FluidStack drain(int max, FluidAction action) {
                int tank = drainTank();
                // Non-GUI drains need the queried side to be an enabled output side; a null side
                // passes when any side is enabled.
                if (max <= 0 || (!gui && !outputEnabled(side))) return FluidStack.EMPTY;

                FluidStack source = tank == 0 ? inputFluid : outputFluid;
                int count = Math.min(max, source.getAmount());
                if (count <= 0) return FluidStack.EMPTY;

                FluidStack result = source.copyWithAmount(count);
                if (action.execute()) {
                    // Shrinks the stored stack in place, so the field itself reaches empty when
                    // its amount runs out.
                    source.shrink(count);
                    setChanged();
                }

                return result;
            }
        };
    }

    /**
     * Skipped unless auto-export is on, at least one side is enabled, and there are output items
     * or output fluid. For each enabled side in a loaded chunk it offers items first and then
     * fluid, using the neighbour's capability on the face that touches this block.
     */
    private void pushAdjacent() {
        if (!autoExport || outputSides == 0
                || (outputFluid.isEmpty() && !hasItems(OUTPUT_START, UPGRADE_START))) return;

        Direction front =
                getBlockState().getValue(DissolutionChamberBlock.FACING);
        for (InfusionOutputSide side : InfusionOutputSide.values()) {
            Direction direction = side.worldDirection(front);
            BlockPos pos = worldPosition.relative(direction);
            if (!outputEnabled(direction) || !level.hasChunkAt(pos)) continue;

            // Re-checked for every side, so once an earlier side has taken all the items, later
            // sides skip the capability lookup.
            IItemHandler target = hasItems(OUTPUT_START, UPGRADE_START)
                    ? level.getCapability(
                            Capabilities.ItemHandler.BLOCK, pos, direction.getOpposite())
                    : null;
            if (target != null) {
                for (int slot = OUTPUT_START; slot < UPGRADE_START; slot++) {
                    if (!getItem(slot).isEmpty()) {
                        ItemStack rest = BulkItemExport.insert(target, getItem(slot));
                        // Writes back only when something moved, which avoids marking the entity
                        // changed for nothing.
                        if (rest.getCount() < getItem(slot).getCount()) setItem(slot, rest);
                    }
                }
            }

            IFluidHandler tank = outputFluid.isEmpty()
                    ? null
                    : level.getCapability(
                            Capabilities.FluidHandler.BLOCK, pos, direction.getOpposite());
            if (tank == null || outputFluid.isEmpty()) continue;

            // Clamps the neighbour's reported amount to between zero and what is stored, so the
            // shrink can never go negative or overshoot.
            int count = Math.clamp(tank.fill(outputFluid.copy(), IFluidHandler.FluidAction.EXECUTE), 0, outputFluid.getAmount());
            if (count > 0) {
                outputFluid.shrink(count);
                setChanged();
            }
        }
    }

    /**
     * Scans the half-open range from..to-1.
     */
    private boolean hasItems(int from, int to) {
        for (int slot = from; slot < to; slot++) {
            if (!getItem(slot).isEmpty()) return true;
        }

        return false;
    }

    /**
     * Order matters: the two gates run first, then a server-only check, then charging from the
     * grid while the node is active and the buffer is not full. Processing runs whenever work is
     * already in progress, or when the node is active and any input fluid or input item exists.
     * The activity flag is passed along so in-progress work can react to a lost grid.
     */
    public void serverTick() {
        if (!MachineTime.enter(this)) return;
        if (!multiplicationUpgrade.tick()) {
            return;
        }

        if (level == null || level.isClientSide) return;

        if (mainNode.isActive() && getAECurrentPower() < getAEMaxPower()) {
            mainNode.ifPresent(grid -> DissolutionCharging.charge(
                    energy,
                    FactoryEnergy.source(grid, IActionSource.ofMachine(this))));
        }

        boolean active = mainNode.isActive();
        if (processing.hasWork()
                || active && (!inputFluid.isEmpty() || hasItems(0, OUTPUT_START))) {
            processing.tick(
                    this,
                    active,
                    LatexUpgrades.stats(this, UPGRADE_START),
                    DissolutionRecipes.all(level),
                    level.registryAccess());
        }

        // Pushes outputs once every four game ticks, keyed to world time rather than a local
        // counter.
        if (level.getGameTime() % 4L == 0L) {
            pushAdjacent();
        }
    }

    /**
     * A subList view backed by items, so changes the processor makes write straight into the
     * slots.
     */
    @Override public List<ItemStack> inputs() { return items.subList(0, INPUT_COUNT); }

    @Override public List<ItemStack> outputs() { return items.subList(OUTPUT_START, UPGRADE_START); }

    @Override public FluidStack inputFluid() { return inputFluid; }

    @Override public FluidStack outputFluid() { return outputFluid; }

    /**
     * The plain check requires the standard COST; the overload checks an arbitrary fee.
     */
    @Override public boolean powered() {
        return getAECurrentPower() >= DissolutionProcessor.COST;
    }

    @Override
    public boolean powered(double fee) {
        return getAECurrentPower() >= fee;
    }

    @Override
    public void commit(DissolutionProcessor.Plan plan) {
        commit(plan, DissolutionProcessor.COST);
    }

    /**
     * Power is drawn before the slots change. Inputs are shrunk by the per-slot amounts in the
     * plan's consumed array, and the input fluid by fluidConsumed.
     */
    @Override
    public void commit(DissolutionProcessor.Plan plan, double fee) {
        extractAEPower(fee, Actionable.MODULATE, PowerMultiplier.ONE);
        for (int i = 0; i < INPUT_COUNT; i++) items.get(i).shrink(plan.consumed()[i]);
        inputFluid.shrink(plan.fluidConsumed());
        // The three output slots and the output tank are overwritten, not added to, so the plan
        // must carry their full resulting contents. The overflow is then handed to
        // MultiplicationOutputs.
        for (int i = 0; i < 3; i++) items.set(OUTPUT_START + i, plan.outputs().get(i).copy());
        outputFluid = plan.fluidOutput().copy();
        MultiplicationOutputs.retain(this, plan.overflow());
        setChanged();
    }

    @Override public void dirty() { setChanged(); }

    @Override public IManagedGridNode getMainNode() { return mainNode; }

    public void saveChanges() { setChanged(); }

    public void setOwner(Player player) { mainNode.setOwningPlayer(player); }

    public IEnergyStorage getForgeEnergyStorage() { return forgeEnergy; }

    /**
     * Creates the grid node on the first tick, and only on the server for an entity that is not
     * removed and whose node is not ready yet.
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
        // The node is destroyed both on removal and on chunk unload, so a reloaded block rebuilds
        // it through clearRemoved.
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

    @Override public double getAECurrentPower() { return energy.getAECurrentPower(); }

    @Override public double getAEMaxPower() { return energy.getAEMaxPower(); }

    /**
     * Reports the buffer to the grid as non-public storage.
     */
    @Override public boolean isAEPublicPowerStorage() { return false; }

    @Override public AccessRestriction getPowerFlow() { return energy.getPowerFlow(); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        multiplicationUpgrade.save(tag, lookup);
        ContainerHelper.saveAllItems(tag, items, lookup);
        tag.put("InputFluid", inputFluid.saveOptional(lookup));
        tag.put("OutputFluid", outputFluid.saveOptional(lookup));
        tag.putBoolean("AutoExport", autoExport);
        tag.putInt("OutputSides", outputSides);
        tag.put("DissolutionWork", processing.save(lookup));
        // The buffer is saved as a plain double and restored through energy.load.
        tag.putDouble("StoredAE", getAECurrentPower());
        mainNode.saveToNBT(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        multiplicationUpgrade.load(tag, lookup);
        // A fresh list comes first because loadAllItems fills only the slots listed in the tag,
        // which would otherwise leave stale stacks in the others.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, lookup);
        inputFluid = FluidStack.parseOptional(lookup, tag.getCompound("InputFluid"));
        outputFluid = FluidStack.parseOptional(lookup, tag.getCompound("OutputFluid"));
        // Amounts from saved data are clamped to the tank capacity.
        inputFluid.setAmount(Math.min(DissolutionProcessor.CAPACITY, inputFluid.getAmount()));
        outputFluid.setAmount(Math.min(
                DissolutionProcessor.CAPACITY, outputFluid.getAmount()));
        autoExport = tag.getBoolean("AutoExport");
        // Masked so saved data cannot enable side bits outside ALL_SIDES.
        outputSides = tag.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES;
        processing.load(tag.getCompound("DissolutionWork"), lookup);
        energy.load(tag.getDouble("StoredAE"));
        mainNode.loadFromNBT(tag);
    }
}
