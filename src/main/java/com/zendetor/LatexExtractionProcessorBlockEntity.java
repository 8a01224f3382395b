/*
 * Runs a machine that takes logs and water and produces latex and rubber, drawing power and
 * materials from an AE grid and sending results back to it or to neighbouring blocks. Each server
 * tick passes through MachineTime and the multiplication upgrade. The tick then refills the local
 * AE buffer from the grid, pulls water and logs in passive mode, and exports before and after
 * LatexProcessor.tick, which calls back into this entity to consume inputs and add products. Every
 * four ticks the entity pushes to its neighbours. The inventory, both tanks, the mode and the
 * per-side masks are shared by the automation handlers, the fluid handlers, the menu's
 * ContainerData and the NBT save code.
 */
package com.zendetor;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.automation.BulkItemExport;
import com.zendetor.latex.LatexNetwork;
import com.zendetor.latex.LatexProcessor;
import com.zendetor.latex.LatexRecipes;
import com.zendetor.latex.LatexUpgrades;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationHost;
import com.zendetor.production.MultiplicationOutputs;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Acts as the LatexProcessor host, the owner of its grid node and the grid's IAEPowerStorage. The
 * processor calls back through input, powered, pay, consumeLogs, consumeFluids, addLatex and
 * addRubber.
 */
public final class LatexExtractionProcessorBlockEntity extends BaseContainerBlockEntity implements IGridConnectedBlockEntity,
        IAEPowerStorage, WorldlyContainer, LatexProcessor.Host, MultiplicationHost, MachineTime.Target {
    /**
     * Timing state checked by MachineTime.enter at the start of serverTick, which returns early
     * when enter reports false.
     */
    private final MachineTime.State machineTime = new MachineTime.State();
    @Override
    public MachineTime.State machineTime() {
        return machineTime;
    }

    /**
     * Its tick result gates serverTick. It is saved and loaded before the items.
     */
    private final MultiplicationUpgrade multiplicationUpgrade = new MultiplicationUpgrade(this);

    /**
     * Seven slots: the log input at 0, the rubber output at 1 (see output and addRubber), and five
     * upgrade slots, 2 through 6.
     */
    public static final int SIZE = 7;
    public static final int UPGRADE_START = 2;
    public static final int UPGRADE_COUNT = 5;
    /**
     * These index the sides array and the side entries of ContainerData. LOG_INPUT is also the log
     * slot, but slot 1 holds rubber output, not water.
     */
    public static final int LOG_INPUT = 0;
    public static final int WATER_INPUT = 1;
    public static final int LATEX_INPUT = 2;
    public static final int LATEX_OUTPUT = 3;
    public static final int RUBBER_OUTPUT = 4;

    @Override
    public MultiplicationUpgrade multiplicationUpgrade() {
        return multiplicationUpgrade;
    }

    /**
     * Replaced as a whole by setItems and by loadAdditional.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Fluid amounts. fill adds at most the room left below LatexProcessor.CAPACITY, and
     * loadAdditional clamps both amounts to 0..CAPACITY.
     */
    private int latex;
    private int water;
    /**
     * Compared against LatexProcessor.PASSIVE, LATEX and RUBBER. Both set and loadAdditional clamp
     * it to 0..3.
     */
    private int mode;
    /**
     * Only gates pushAdjacent; grid export in exportToNetwork ignores it.
     */
    private boolean autoExport;
    // Side masks per transfer type (LOG_INPUT .. RUBBER_OUTPUT); latex and rubber outputs share one mask.
    private final int[] sides = {
            InfusionOutputSide.ALL_SIDES, InfusionOutputSide.ALL_SIDES, InfusionOutputSide.ALL_SIDES, 0, 0};
    /**
     * Keeps progress and the latex reserve; drains and exports never take latex below
     * reservedLatex().
     */
    private final LatexProcessor processing = new LatexProcessor();
    /**
     * Recipe cache used by extractionRecipe(). It is keyed on the catalog list instance and a copy
     * of the input stack.
     */
    private List<LatexRecipes.Extraction> extractionCatalog;
    private ItemStack extractionInput = ItemStack.EMPTY;
    private LatexRecipes.Extraction extractionRecipe;
    /**
     * Local AE buffer that calls setChanged when it changes. forgeEnergy wraps this same buffer,
     * so both views share one store.
     */
    private final InfusionEnergyStorage energy = new InfusionEnergyStorage(this::setChanged);
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    /**
     * The node is visible on all six faces, needs a channel, has no idle draw and offers this
     * entity as an IAEPowerStorage service. It is created on the first tick after clearRemoved and
     * destroyed on removal or chunk unload.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0.0)
            .setVisualRepresentation(ModBlocks.AE_LATEX_EXTRACTION_PROCESSOR.get())
            .addService(IAEPowerStorage.class, this);

    /**
     * Synced to the menu as 15 integers: auto export, mode, latex, water, the two
     * progress/duration pairs, power percent, five side masks and the log lock flag.
     */
    private final ContainerData settings = new ContainerData() {
        public int get(int index) {
            return switch (index) {
                case 0 -> autoExport ? 1 : 0;
                case 1 -> mode;
                case 2 -> latex;
                case 3 -> water;
                case 4 -> processing.extractionTicks();
                case 5 -> processing.extractionDuration();
                case 6 -> processing.rubberTicks();
                case 7 -> processing.rubberDuration();
                // Whole percent of stored power, rounded down; for example 500 of 2000 gives 25.
                case 8 -> (int) Math.floor(100.0 * getAECurrentPower() / getAEMaxPower());
                // Indexes 9 through 13 map straight onto sides[0] through sides[4].
                case 9, 10, 11, 12, 13 -> sides[index - 9];
                case 14 -> processing.locksLogs() ? 1 : 0;
                default -> 0;
            };
        }

        public void set(int index, int value) {
            if (index == 0) {
                autoExport = value != 0;
            } else if (index == 1) {
                // Out-of-range values are pinned, so 7 becomes 3 and -1 becomes 0.
                mode = Math.clamp(value, 0, 3);
            } else if (index >= 9 && index < 12) {
                sides[index - 9] = InfusionOutputSide.ALL_SIDES;
            } else if (index == 12 || index == 13) {
                // Indexes 12 and 13 both set the one mask shared by latex and rubber output.
                // ANDing with ALL_SIDES drops bits outside the known sides.
                sides[LATEX_OUTPUT] = sides[RUBBER_OUTPUT] = value & InfusionOutputSide.ALL_SIDES;
            } else {
                // Unknown indexes leave without marking the entity dirty.
                return;
            }
            setChanged();
        }

        public int getCount() {
            return 15;
        }
    };

    public LatexExtractionProcessorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_LATEX_EXTRACTION_PROCESSOR.get(), pos, state);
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
        return Component.translatable("block.ae2mm.ae_latex_extraction_processor");
    }

    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new LatexExtractionProcessorMenu(id, inventory, this);
    }

    public ContainerData getSettings() {
        return settings;
    }

    /**
     * The log slot takes only items tagged as logs. While the processor locks logs, it also needs
     * the same item and components as the current input. Every other slot defers to
     * LatexUpgrades.accepts.
     */
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == LOG_INPUT
                ? stack.is(ItemTags.LOGS)
                && (!processing.locksLogs() || ItemStack.isSameItemSameComponents(input(), stack))
                : LatexUpgrades.accepts(this, slot, stack);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    public void clearContent() {
        super.clearContent();
        setChanged();
    }

    public boolean locksLogs() {
        return processing.locksLogs();
    }

    /**
     * Server-only. It puts the offered cards into the first upgrade slot that accepts them and is
     * empty or already holds the same item. It returns how many were taken and leaves the offered
     * stack unchanged.
     */
    public int installUpgradeCards(ItemStack offered) {
        if (level == null || level.isClientSide || LatexUpgrades.kind(offered) < 0) {
            return 0;
        }
        for (int i = UPGRADE_START; i < SIZE; i++) {
            if (!LatexUpgrades.accepts(this, i, offered)) {
                continue;
            }
            ItemStack present = getItem(i);
            if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, offered)) {
                continue;
            }
            // Room is the lower of the stack size and the card limit, minus what is present. For
            // example, offering 3 with a limit of 4 and 2 present gives min(3, 4 - 2) = 2, so the
            // slot ends at 4.
            int count = Math.min(offered.getCount(), Math.min(offered.getMaxStackSize(), LatexUpgrades.limit(offered)) - present.getCount());
            if (count > 0) {
                setItem(i, offered.copyWithCount(present.getCount() + count));
                return count;
            }
        }
        return 0;
    }

    /**
     * A null direction asks whether any side is open. Otherwise the world direction is turned into
     * a machine-relative side using FACING, and the method returns false if no side matches.
     */
    private boolean enabled(int type, Direction direction) {
        if (direction == null) {
            return sides[type] != 0;
        }
        Direction front = getBlockState().getValue(LatexExtractionProcessorBlock.FACING);
        for (InfusionOutputSide side : InfusionOutputSide.values()) {
            if (side.worldDirection(front) == direction) {
                return (sides[type] & side.mask()) != 0;
            }
        }
        return false;
    }

    /**
     * Every face exposes slots 0 and 1. The real filtering happens in canPlaceItemThroughFace and
     * canTakeItemThroughFace.
     */
    public int[] getSlotsForFace(Direction side) {
        return new int[]{0, 1};
    }

    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Only the log slot can be filled through a face, and only with items canPlaceItem would
        // accept.
        return slot == LOG_INPUT && enabled(LOG_INPUT, side) && canPlaceItem(LOG_INPUT, stack);
    }

    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Only slot 1, the rubber output, can be emptied through a face, and only on sides open in
        // the output mask.
        return slot == 1 && enabled(RUBBER_OUTPUT, side);
    }

    /**
     * Per-side view of slots 0 and 1 for item pipes. Any other slot index throws
     * IndexOutOfBoundsException.
     */
    public IItemHandler getAutomationInventory(Direction side) {
        return new IItemHandler() {
            private void check(int slot) {
                if (slot < 0 || slot > 1) {
                    throw new IndexOutOfBoundsException(slot);
                }
            }

            public int getSlots() {
                return 2;
            }

            public ItemStack getStackInSlot(int slot) {
                check(slot);
                // Returns a copy, so callers cannot change the inventory through the returned
                // stack.
                return getItem(slot).copy();
            }

            public boolean isItemValid(int slot, ItemStack stack) {
                check(slot);
                return canPlaceItemThroughFace(slot, stack, side);
            }

            public int getSlotLimit(int slot) {
                check(slot);
                return 64;
            }

            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                check(slot);
                if (stack.isEmpty() || !isItemValid(slot, stack)) {
                    return stack;
                }
                ItemStack present = getItem(slot);
                if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, stack)) {
                    return stack;
                }
                // Room is capped at 64 and the item's max stack size. For example, 60 logs present
                // and 10 offered inserts 4 and returns 6.
                int count = Math.min(stack.getCount(), Math.max(0, Math.min(64, stack.getMaxStackSize()) - present.getCount()));
                if (!simulate && count > 0) {
                    setItem(slot, stack.copyWithCount(present.getCount() + count));
                }
                return stack.copyWithCount(stack.getCount() - count);
            }

            public ItemStack extractItem(int slot, int count, boolean simulate) {
                check(slot);
                if (count <= 0 || !canTakeItemThroughFace(slot, getItem(slot), side)) {
                    return ItemStack.EMPTY;
                }
                // Never takes more than the slot holds. A simulated call returns a copy and
                // removes nothing.
                count = Math.min(count, Math.min(getItem(slot).getCount(), getItem(slot).getMaxStackSize()));
                return simulate ? getItem(slot).copyWithCount(count) : removeItem(slot, count);
            }
        };
    }
    /**
     * Looked up by id on each call and returns Fluids.EMPTY when not registered, which is why
     * callers test for EMPTY.
     */
    public static Fluid latexFluid() {
        return BuiltInRegistries.FLUID.getOptional(LatexRecipes.LATEX).orElse(Fluids.EMPTY);
    }

    /**
     * Tank 0 is latex and any other index is water. An empty amount or unregistered fluid gives
     * FluidStack.EMPTY.
     */
    public FluidStack tankContents(int tank) {
        int amount = tank == 0 ? latex : water;
        Fluid fluid = tank == 0 ? latexFluid() : Fluids.WATER;
        return amount == 0 || fluid == Fluids.EMPTY ? FluidStack.EMPTY : new FluidStack(fluid, amount);
    }

    public IFluidHandler getFluidHandler(Direction side) {
        return fluidHandler(side, -1, false);
    }

    public IFluidHandler getGuiTank(int tank) {
        return fluidHandler(null, tank, true);
    }

    /**
     * With only below zero both tanks are exposed; otherwise a single tank maps to index only. gui
     * skips the side-mask checks.
     */
    private IFluidHandler fluidHandler(Direction side, int only, boolean gui) {
        return new IFluidHandler() {
            private int index(int index) {
                if (index < 0 || index >= getTanks()) {
                    throw new IndexOutOfBoundsException(index);
                }
                // For example, with only = 1, tank 0 of this handler resolves to the water tank.
                return only < 0 ? index : only;
            }

            public int getTanks() {
                return only < 0 ? 2 : 1;
            }

            public FluidStack getFluidInTank(int tank) {
                return tankContents(index(tank));
            }

            public int getTankCapacity(int tank) {
                index(tank);
                return LatexProcessor.CAPACITY;
            }

            public boolean isFluidValid(int tank, FluidStack stack) {
                int i = index(tank);
                return !stack.isEmpty()
                        && stack.is(i == 0 ? latexFluid() : Fluids.WATER)
                        && (gui || enabled(i == 0 ? LATEX_INPUT : WATER_INPUT, side));
            }

            public int fill(FluidStack stack, FluidAction action) {
                // Fills the first tank that accepts the fluid; since each tank takes a different
                // fluid, at most one matches. A simulated fill returns the same count but changes
                // nothing.
                for (int tank = 0; tank < getTanks(); tank++) {
                    if (isFluidValid(tank, stack)) {
                        int i = index(tank);
                        // Capped at the room left. For example, with 100 units of room and 250
                        // offered, 100 is taken.
                        int count = Math.min(stack.getAmount(), LatexProcessor.CAPACITY - (i == 0 ? latex : water));
                        if (count > 0 && action.execute()) {
                            if (i == 0) {
                                latex += count;
                            } else {
                                water += count;
                            }
                            setChanged();
                        }
                        return count;
                    }
                }
                return 0;
            }

            public FluidStack drain(FluidStack stack, FluidAction action) {
                // Draining by stack only serves latex and then follows the amount-based rules
                // below.
                return stack.isEmpty() || !stack.is(latexFluid()) ? FluidStack.EMPTY : drain(stack.getAmount(), action);
            }

            public FluidStack drain(int max, FluidAction action) {
                // Nothing is drained from the water-only handler, in rubber mode, or through a
                // side whose output mask is closed (outside the GUI).
                if (max <= 0 || only == 1 || mode == LatexProcessor.RUBBER || !gui && !enabled(LATEX_OUTPUT, side)) {
                    return FluidStack.EMPTY;
                }
                // Keeps the processor's reserve. For example, 500 latex with 200 reserved and a
                // max of 1000 drains 300.
                int count = Math.min(max, Math.max(0, latex - processing.reservedLatex()));
                if (count == 0 || latexFluid() == Fluids.EMPTY) {
                    return FluidStack.EMPTY;
                }
                if (action.execute()) {
                    latex -= count;
                    setChanged();
                }
                return new FluidStack(latexFluid(), count);
            }
        };
    }
    /**
     * Returns null when the node is inactive or has no grid; every caller skips its work then.
     */
    private MEStorage network() {
        IGrid grid = mainNode.getGrid();
        return mainNode.isActive() && grid != null ? grid.getStorageService().getInventory() : null;
    }

    /**
     * Returns the amount the network accepted, or 0 when there is no network, the count is not
     * positive or latex is unregistered.
     */
    public long sendLatex(long count, boolean simulate) {
        MEStorage storage = network();
        if (storage == null || count <= 0L || latexFluid() == Fluids.EMPTY) {
            return 0L;
        }
        return storage.insert(AEFluidKey.of(latexFluid()), count, simulate ? Actionable.SIMULATE : Actionable.MODULATE,
                IActionSource.ofMachine(this));
    }

    /**
     * Tops water up to CAPACITY from the network, then fills the log slot with the log
     * LatexNetwork.bestLog chooses. serverTick calls it only in passive mode, once every 20 ticks.
     */
    private void pullInputs() {
        MEStorage storage = network();
        if (storage == null) {
            return;
        }
        if (water < LatexProcessor.CAPACITY) {
            int count = (int) storage.extract(AEFluidKey.of(Fluids.WATER), LatexProcessor.CAPACITY - water, Actionable.MODULATE,
                    IActionSource.ofMachine(this));
            if (count > 0) {
                water += count;
                setChanged();
            }
        }
        ItemStack present = input();
        // Room up to 64 or the item's max stack size. For example, 40 logs of a 64-stack item
        // leaves 24, and an empty slot leaves 64.
        int space = (present.isEmpty() ? 64 : Math.min(64, present.getMaxStackSize())) - present.getCount();
        if (space <= 0) {
            return;
        }
        AEItemKey best = LatexNetwork.bestLog(storage, LatexRecipes.all(level), present);
        if (best != null) {
            int count = (int) storage.extract(best, Math.min(space, best.getMaxStackSize()), Actionable.MODULATE,
                    IActionSource.ofMachine(this));
            if (count > 0) {
                // Rebuilds the slot from the extracted key, with a count of the old amount plus
                // what was extracted.
                setItem(LOG_INPUT, best.toStack(present.getCount() + count));
            }
        }
    }

    /**
     * In passive mode it sends the rubber stack to the network. In latex mode it sends latex above
     * the reserve. The conditions are checked before the storage is looked up.
     */
    private void exportToNetwork() {
        if (mode == LatexProcessor.PASSIVE && !output().isEmpty()
                || mode == LatexProcessor.LATEX && latex > processing.reservedLatex()) {
            MEStorage storage = network();
            if (storage == null) {
                return;
            }
            if (mode == LatexProcessor.PASSIVE && !output().isEmpty()) {
                int count = (int) storage.insert(AEItemKey.of(output()), output().getCount(), Actionable.MODULATE, IActionSource.ofMachine(this));
                if (count > 0) {
                    removeItem(1, count);
                }
            }
            if (mode == LatexProcessor.LATEX) {
                int available = Math.max(0, latex - processing.reservedLatex());
                int count = (int) sendLatex(available, false);
                if (count > 0) {
                    latex -= count;
                    setChanged();
                }
            }
        }
    }
    /**
     * Returns early unless auto export is on and there is work: either rubber in slot 1 with an
     * open output side, or latex above the reserve outside rubber mode with an open output side.
     */
    private void pushAdjacent() {
        if (!autoExport
                || (sides[RUBBER_OUTPUT] == 0 || output().isEmpty())
                && (sides[LATEX_OUTPUT] == 0 || mode == LatexProcessor.RUBBER || latex <= processing.reservedLatex())) {
            return;
        }
        Direction front = getBlockState().getValue(LatexExtractionProcessorBlock.FACING);
        for (InfusionOutputSide side : InfusionOutputSide.values()) {
            Direction direction = side.worldDirection(front);
            BlockPos pos = worldPosition.relative(direction);
            // Skips neighbours in unloaded chunks, so pushing never needs chunks to be loaded.
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            if (enabled(RUBBER_OUTPUT, direction) && !output().isEmpty()) {
                // Asks the neighbour for its handler on the face that points back at this block.
                IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, direction.getOpposite());
                if (target != null) {
                    // BulkItemExport.insert returns the remainder, and the slot is rewritten only
                    // when something moved.
                    ItemStack rest = BulkItemExport.insert(target, output());
                    if (rest.getCount() < output().getCount()) {
                        setItem(1, rest);
                    }
                }
            }
            if (mode != LatexProcessor.RUBBER && latex > processing.reservedLatex() && enabled(LATEX_OUTPUT, direction)) {
                // Goes through this entity's own handler for that side, so drain's mode, mask and
                // reserve rules apply. It simulates first and then drains only what the target
                // accepted.
                IFluidHandler source = getFluidHandler(direction);
                FluidStack offered = source.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
                if (!offered.isEmpty()) {
                    IFluidHandler target = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, direction.getOpposite());
                    if (target == null || offered.isEmpty()) {
                        continue;
                    }
                    int count = target.fill(offered, IFluidHandler.FluidAction.EXECUTE);
                    if (count > 0) {
                        source.drain(count, IFluidHandler.FluidAction.EXECUTE);
                    }
                }
            }
        }
    }
    /**
     * The lookup is redone only when LatexRecipes.all returns a different list instance or the
     * input no longer matches the cached copy in item, count and components. An empty input gives
     * null.
     */
    private LatexRecipes.Extraction extractionRecipe() {
        ItemStack current = input();
        if (current.isEmpty()) {
            return null;
        }
        List<LatexRecipes.Extraction> catalog = LatexRecipes.all(level);
        if (extractionCatalog != catalog || !ItemStack.matches(extractionInput, current)) {
            extractionCatalog = catalog;
            extractionInput = current.copy();
            extractionRecipe = LatexRecipes.find(catalog, current);
        }
        return extractionRecipe;
    }

    public void serverTick() {
        if (!MachineTime.enter(this)) {
            return;
        }
        // Runs after the MachineTime gate, so a tick the timer rejects never reaches the upgrade.
        if (!multiplicationUpgrade.tick()) {
            return;
        }
        if (level == null || level.isClientSide) {
            return;
        }
        if (mainNode.isActive()) {
            // Each tick requests exactly the missing amount from the grid's energy service and
            // injects whatever it returns into the buffer.
            double demand = getAEMaxPower() - getAECurrentPower();
            if (demand > 0.0) {
                mainNode.ifPresent(grid -> injectAEPower(grid.getEnergyService().extractAEPower(demand,
                        Actionable.MODULATE, PowerMultiplier.ONE), Actionable.MODULATE));
            }
            if (mode == LatexProcessor.PASSIVE && level.getGameTime() % 20L == 0L) {
                pullInputs();
            }
            exportToNetwork();
            // A rubber recipe is offered only outside latex mode and only when both tanks hold
            // fluid.
            processing.tick(this, true, LatexUpgrades.stats(this), extractionRecipe(),
                    mode != LatexProcessor.LATEX && latex > 0 && water > 0 ? LatexRecipes.rubber(level) : null);
            // Exporting a second time sends out what this tick's processing just produced.
            exportToNetwork();
        }
        // Runs every fourth game tick, even when the node is inactive.
        if (level.getGameTime() % 4L == 0L) {
            pushAdjacent();
        }
    }

    public ItemStack input() {
        return getItem(LOG_INPUT);
    }

    public ItemStack output() {
        return getItem(1);
    }

    public int latex() {
        return latex;
    }

    public int water() {
        return water;
    }

    public int mode() {
        return mode;
    }

    /**
     * Reports whether the buffer holds at least one LatexProcessor.COST; pay then takes that
     * amount.
     */
    public boolean powered() {
        return getAECurrentPower() >= LatexProcessor.COST;
    }

    public void pay() {
        extractAEPower(LatexProcessor.COST, Actionable.MODULATE, PowerMultiplier.ONE);
    }

    /**
     * Same check and payment as above, for a fee chosen by the caller.
     */
    public boolean powered(double fee) {
        return getAECurrentPower() >= fee;
    }

    public void pay(double fee) {
        extractAEPower(fee, Actionable.MODULATE, PowerMultiplier.ONE);
    }

    public void consumeLogs(int count) {
        removeItem(LOG_INPUT, count);
    }

    /**
     * Subtracts the given amounts as they are; the processor decides how much to take.
     */
    public void consumeFluids(int l, int w) {
        latex -= l;
        water -= w;
        setChanged();
    }

    /**
     * Marks the entity dirty only for a positive amount.
     */
    public void addLatex(int count) {
        latex += count;
        if (count > 0) {
            setChanged();
        }
    }

    /**
     * Hands the result to MultiplicationOutputs, limited to slot 1, the rubber output.
     */
    public void addRubber(ItemStack result) {
        MultiplicationOutputs.deliver(this, new int[]{1}, List.of(result));
    }

    public void dirty() {
        setChanged();
    }

    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    public void saveChanges() {
        setChanged();
    }

    /**
     * Records the placing player as owner of the grid node.
     */
    public void setOwner(Player player) {
        mainNode.setOwningPlayer(player);
    }

    public IEnergyStorage getForgeEnergyStorage() {
        return forgeEnergy;
    }

    /**
     * Defers node creation to the first tick, and creates the node only on the server, for a live
     * entity whose node is not yet ready.
     */
    public void clearRemoved() {
        super.clearRemoved();
        GridHelper.onFirstTick(this, machine -> {
            if (!machine.isRemoved()
                    && machine.level != null
                    && !machine.level.isClientSide
                    && !machine.mainNode.isReady()) {
                machine.mainNode.create(machine.level, machine.worldPosition);
            }
        });
    }

    /**
     * The node is destroyed before the superclass marks the entity removed.
     */
    public void setRemoved() {
        mainNode.destroy();
        super.setRemoved();
    }

    /**
     * Unloading also destroys the node; clearRemoved creates it again when the chunk returns.
     */
    public void onChunkUnloaded() {
        mainNode.destroy();
        super.onChunkUnloaded();
    }

    public double injectAEPower(double amount, Actionable action) {
        return energy.injectAEPower(amount, action);
    }

    public double extractAEPower(double amount, Actionable action, PowerMultiplier multiplier) {
        return energy.extractAEPower(amount, action, multiplier);
    }

    public double getAECurrentPower() {
        return energy.getAECurrentPower();
    }

    public double getAEMaxPower() {
        return energy.getAEMaxPower();
    }

    public boolean isAEPublicPowerStorage() {
        return false;
    }

    public AccessRestriction getPowerFlow() {
        return energy.getPowerFlow();
    }

    /**
     * The order matches loadAdditional: upgrade, items, fluids, mode, flags, sides, processor,
     * stored power, node.
     */
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        multiplicationUpgrade.save(tag, lookup);
        ContainerHelper.saveAllItems(tag, items, lookup);
        tag.putInt("Latex", latex);
        tag.putInt("Water", water);
        tag.putInt("LatexMode", mode);
        tag.putBoolean("AutoExport", autoExport);
        tag.putIntArray("TransferSides", sides);
        tag.put("LatexWork", processing.save(lookup));
        tag.putDouble("StoredAE", getAECurrentPower());
        mainNode.saveToNBT(tag);
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        multiplicationUpgrade.load(tag, lookup);
        // Starts from a fresh list, so slots missing from the tag load as empty.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, lookup);
        latex = Math.clamp(tag.getInt("Latex"), 0, LatexProcessor.CAPACITY);
        water = Math.clamp(tag.getInt("Water"), 0, LatexProcessor.CAPACITY);
        mode = Math.clamp(tag.getInt("LatexMode"), 0, 3);
        autoExport = tag.getBoolean("AutoExport");
        int[] saved = tag.getIntArray("TransferSides");
        // Input masks are always reset to all sides, matching what the menu setter allows.
        for (int i = 0; i < 3; i++) {
            sides[i] = InfusionOutputSide.ALL_SIDES;
        }
        // Only a five-entry array is read. Its latex and rubber masks are ORed into the one shared
        // output mask; otherwise outputs load closed. For example, saved masks 3 and 4 give 7,
        // limited by ALL_SIDES.
        int outputSides = saved.length == RUBBER_OUTPUT + 1
                ? (saved[LATEX_OUTPUT] | saved[RUBBER_OUTPUT]) & InfusionOutputSide.ALL_SIDES : 0;
        sides[LATEX_OUTPUT] = sides[RUBBER_OUTPUT] = outputSides;
        processing.load(tag.getCompound("LatexWork"), lookup);
        // The buffer is restored from the stored double written by saveAdditional.
        energy.load(tag.getDouble("StoredAE"));
        mainNode.loadFromNBT(tag);
    }
}
