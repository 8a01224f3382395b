/*
 * Runs a multi-mode processing block whose mode comes from the machine item in the machine slot;
 * that mode sets the slot and stack limits, the fluid and AE buffer sizes, the menu and the
 * processing path. Each server tick creates the grid node when needed, updates the ONLINE block
 * state, then runs one path: fusion, research note, Tesla, catalyzer or generic recipes. A job in
 * progress lives in one Work object that holds its reserved inputs, pays energy and lightning tick
 * by tick, and hands out products when it completes. The block keeps its own AE buffer, refills it
 * from the grid, exposes item and fluid handlers, pushes output to chosen neighbours, and moves
 * its contents out when the machine is removed. State is saved to NBT; a saved job that cannot be
 * rebuilt is kept as a raw tag, and a small update tag sends status and tank contents to clients.
 */
package com.zendetor;

import appeng.api.AECapabilities;
import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.config.PowerUnit;
import appeng.api.implementations.blockentities.PatternContainerGroup;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.adaptive.AdaptiveFusion;
import com.zendetor.adaptive.AdaptiveKind;
import com.zendetor.adaptive.AdaptiveRecipeMatches;
import com.zendetor.adaptive.CrystalCatalyzerRecipes;
import com.zendetor.adaptive.FakeQuotaData;
import com.zendetor.adaptive.FakeRecipes;
import com.zendetor.adaptive.NativeRecipes;
import com.zendetor.adaptive.ResearchNoteDecoder;
import com.zendetor.adaptive.ResearchNotes;
import com.zendetor.adaptive.SimulationRoomNative;
import com.zendetor.adaptive.TeslaCoilNative;
import com.zendetor.automation.BulkItemExport;
import com.zendetor.factory.FactoryAmounts;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.integration.FakeDataFlow;
import com.zendetor.items.FakeCoreItem;
import com.zendetor.mixin.ProviderReturnAccess;
import com.zendetor.processing.MachineProcessingRecipes;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationHost;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public final class AdaptiveCompactFactoryBlockEntity extends BaseContainerBlockEntity
        implements IGridConnectedBlockEntity, IAEPowerStorage, WorldlyContainer, MultiplicationHost, MachineTime.Target {
    /**
     * Returned through MachineTime.Target; serverTick stops at once whenever
     * MachineTime.enter(this) refuses the tick, and the generic path uses MachineTime.advance,
     * parallel and completed to pace jobs.
     */
    private final MachineTime.State machineTime = new MachineTime.State();

    @Override
    public MachineTime.State machineTime() {
        return machineTime;
    }

    /**
     * Slot layout: slots below OUTPUT hold inputs, and only the first kind().inputs of them are
     * active. Slot 9 is the output, 10 holds the machine stack, 11 the matrix, and 12 up to SIZE
     * hold upgrade cards. Loops such as the card scans run from UPGRADE to SIZE and depend on this
     * order.
     */
    public static final int OUTPUT = 9;
    public static final int MACHINE = 10;
    public static final int MATRIX = 11;
    public static final int UPGRADE = 12;
    public static final int SIZE = 16;

    /**
     * Status codes kept in status and sent to clients through the update tag. serverTick sets IDLE
     * before each processing pass, and the paths overwrite it, so the value shows the outcome of
     * the latest tick.
     */
    public static final int IDLE = 0;
    public static final int BLOCKAGE = 1;
    public static final int ENERGY = 2;
    public static final int RUNNING = 3;
    public static final int RESIDUE = 4;
    public static final int LIGHTNING = 5;
    public static final int FAKE_LIMIT = 6;
    public static final int LIGHTNING_STORAGE = 7;
    public static final int CATALYZER_STORAGE = 8;

    /**
     * Backing list for getItems/setItems; loadAdditional replaces it with a fresh SIZE-long list,
     * so any code holding a view such as subList must fetch it again after a load.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private final MultiplicationUpgrade multiplication = new MultiplicationUpgrade(this);
    private final AdaptiveFusion fusion = new AdaptiveFusion(this);
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(this);
    /**
     * Grid node that needs a channel, draws no idle power, connects on every side and offers this
     * entity to the grid as an IAEPowerStorage service. serverTick creates it lazily once a level
     * is present, and it is destroyed on removal or chunk unload.
     */
    private final IManagedGridNode mainNode = GridHelper
            .createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setVisualRepresentation(ModBlocks.AE_ADAPTIVE_COMPACT_FACTORY.get())
            .addService(IAEPowerStorage.class, this);
    /**
     * Tank 0 (input) and tank 1 (output); each is bounded by capacity(), and both are sent to
     * clients through the update tag.
     */
    private FluidStack inputFluid = FluidStack.EMPTY;
    private FluidStack outputFluid = FluidStack.EMPTY;
    /**
     * Internal AE buffer, bounded by getAEMaxPower(). It is clamped down when the machine stack
     * changes and reset to 0 on load if the saved value is negative or not finite.
     */
    private double stored;
    private boolean autoExport;
    private boolean autoPullTeslaDust;
    private boolean catalyzerDust;
    private boolean catalyzerDirect;
    private boolean catalyzerReplacing;
    private ItemStack catalyzerSelection = ItemStack.EMPTY;
    /**
     * Bit mask built from InfusionOutputSide masks; each bit is relative to the block's FACING and
     * is turned into a world direction in outputEnabled and tickFusion.
     */
    private int outputSides;
    private int status;
    /**
     * Ordinal of kind(), refreshed in syncDisplay and loadAdditional and read from the update tag
     * on clients; displayKind() clamps it so a bad value cannot index past the enum.
     */
    private int displayKind;
    private final ResearchNoteDecoder research = new ResearchNoteDecoder();
    /**
     * The single job in progress, or null. Only one job runs at a time, so every process path
     * first checks whether work is already set before planning a new one.
     */
    private Work work;
    private final AdaptiveRecipeMatches recipeMatches = new AdaptiveRecipeMatches();
    /**
     * Raw saved job tag kept when the Work constructor threw during load. While it is set,
     * process() reports ENERGY and starts nothing, the machine stays locked, removal plans refuse,
     * and the tag is saved back unchanged.
     */
    private CompoundTag unresolvedWork;
    /**
     * The last* fields remember what syncDisplay last sent; the -1 start values differ from any
     * real status or ordinal, so the first sync always sends a block update.
     */
    private int lastStatus = -1;
    private int lastKind = -1;
    private boolean displayTeslaExtreme;
    private boolean lastTeslaExtreme;
    private boolean runningTeslaExtreme;
    private FluidStack lastInput = FluidStack.EMPTY;
    private FluidStack lastOutput = FluidStack.EMPTY;
    /**
     * Eleven read-only menu values, except indexes 0, 1 and 9, which the menu may write. Index 2/3
     * give job progress, 4 and 10 the machine and matrix locks, 5 the energy percent, 6/7 research
     * progress, and 8 network state.
     */
    private final ContainerData settings = new ContainerData() {
        @Override
        public int get(int i) {
            // The energy percent is integer-truncated and capped at 100, for example stored 1500
            // of max 4000 gives 37. It is 0 when the maximum is 0, which avoids a division by
            // zero.
            return i == 0 ? autoExport ? 1 : 0
                    : i == 1 ? outputSides
                    : i == 2 ? work == null ? 0 : work.ticks
                    : i == 3 ? work == null ? 0 : work.duration
                    : i == 4 ? machineLocked() ? 1 : 0
                    : i == 5 ? getAEMaxPower() > 0 ? (int) Math.min(100, stored * 100
                    / getAEMaxPower()) : 0
                    : i == 6 ? research().ticks()
                    : i == 7 ? research().running() ? 1 : 0
                    : i == 8 ? isNetworkOnline() ? 1 : 0
                    : i == 9 ? autoPullTeslaDust ? 1 : 0
                    : i == 10 ? matrixLocked() ? 1 : 0
                    : 0;
        }

        @Override
        public void set(int i, int value) {
            // Writes are limited to auto-export, output sides (masked to the valid side bits) and
            // Tesla auto-pull; other indexes are ignored, but setChanged still runs.
            if (i == 0) autoExport = value != 0;
            else if (i == 1) outputSides = value & InfusionOutputSide.ALL_SIDES;
            else if (i == 9) autoPullTeslaDust = value != 0;
            setChanged();
        }

        @Override
        public int getCount() { return 11; }
    };

    public AdaptiveCompactFactoryBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.AE_ADAPTIVE_COMPACT_FACTORY.get(), pos, blockState);
    }

    /**
     * Gives null for empty or self kinds and for non-fake machines whose item is not a BlockItem.
     * Otherwise the group is keyed on a new one-item stack of the machine's item, so the count and
     * components of the installed stack do not change the key.
     */
    public PatternContainerGroup installedMachineGroup() {
        ItemStack machine = getItem(MACHINE);
        AdaptiveKind kind = AdaptiveKind.of(machine);
        if (kind == AdaptiveKind.NONE || kind.isSelf() || (!kind.isFake() && !(machine.getItem() instanceof BlockItem))) {
            return null;
        }
        var representative = new ItemStack(machine.getItem());
        return new PatternContainerGroup(AEItemKey.of(representative), representative.getHoverName(), List.of());
    }

    public AdaptiveKind kind() { return AdaptiveKind.of(getItem(MACHINE)); }
    /**
     * Rebinds the decoder to the current machine stack on every call before returning it, so
     * callers never see a decoder tied to an item that has since been swapped out.
     */
    public ResearchNoteDecoder research() {
        research.bind(getItem(MACHINE));
        return research;
    }
    /**
     * A stack is accepted when it is a fake core, maps to any non-NONE kind, or carries research
     * notes; the note check reads a one-item copy so the count cannot affect it.
     */
    public static boolean acceptsMachine(ItemStack stack) {
        return FakeCoreItem.isCore(stack)
                || AdaptiveKind.of(stack) != AdaptiveKind.NONE
                || !ResearchNotes.read(stack.copyWithCount(1)).isEmpty();
    }
    /**
     * Note stacks go one per slot; any other machine stack is capped at 8, matching the cap in
     * machines().
     */
    public static int machineLimit(ItemStack stack) { return ResearchNotes.isNote(stack) ? 1 : 8; }
    /**
     * Starts decoding only when research().start accepts the current online state, and marks the
     * entity dirty only in that case.
     */
    public boolean startResearch() {
        if (!research().start(isNetworkOnline())) return false;
        setChanged();
        return true;
    }
    /**
     * Uses the synced ordinal, so client screens can show the mode without reading the machine
     * slot; values out of range are clamped to the first or last constant.
     */
    public AdaptiveKind displayKind() { return AdaptiveKind.values()[Math.clamp(displayKind, 0, AdaptiveKind.values().length - 1)]; }
    public int status() { return status; }
    /**
     * Counts installed machines but never more than 8, even if the slot holds more. Every
     * per-machine scaling (fluid capacity, AE buffer, stack limits, parallel) uses this capped
     * value.
     */
    public int machines() { return Math.min(8, getItem(MACHINE).getCount()); }
    /**
     * Per-machine fluid capacity times machines(); an empty machine slot gives 0, which makes
     * isFluidValid reject every fill.
     */
    public int capacity() { return kind().fluidCapacity * machines(); }
    public boolean teslaAutoPull() { return autoPullTeslaDust; }
    public boolean displayTeslaExtreme() { return displayTeslaExtreme; }
    /**
     * Extreme Tesla mode is chosen by having a matrix in the matrix slot while a Tesla machine is
     * installed; pullTeslaDust and processTesla both branch on it.
     */
    public boolean teslaExtremeMode() {
        return kind() == AdaptiveKind.TESLA && matrix(getItem(MATRIX));
    }
    /**
     * Only an overload machine pins its matrix, and only while a job or an unresolved saved job
     * exists, because parallel() reads the matrix count while planning.
     */
    public boolean matrixLocked() {
        return kind() == AdaptiveKind.OVERLOAD && (work != null || unresolvedWork != null);
    }

    public record TeslaTelemetry(long highVoltage, long extremeHighVoltage, long storedFe) {
    }

    /**
     * Network figures come from the grid's cached inventory and are reported only when the node is
     * online and the Tesla helper is available; the buffered amount is always reported. Any
     * runtime or linkage failure in the helper is logged and replaced by zeros, so the screen
     * still shows the FE value.
     */
    public TeslaTelemetry teslaTelemetry() {
        // The AE buffer is converted to FE units and clamped at 0 before being truncated to a
        // long.
        long storedFe = (long) Math.max(0, PowerUnit.AE.convertTo(PowerUnit.FE, stored));
        var grid = isNetworkOnline() ? mainNode.getGrid() : null;
        try {
            if (grid != null && TeslaCoilNative.available()) {
                var inventory = grid.getStorageService().getCachedInventory();
                return new TeslaTelemetry(
                        Math.max(0, inventory.get(TeslaCoilNative.outputKey(false))),
                        Math.max(0, inventory.get(TeslaCoilNative.outputKey(true))),
                        storedFe
                );
            }
        } catch (RuntimeException | LinkageError exception) {
            NativeRecipes.report("tesla telemetry", exception);
        }
        return new TeslaTelemetry(0, 0, storedFe);
    }

    /**
     * Catalyzers use a fixed catalyst limit and Tesla uses its card-scaled dust limit; every other
     * kind multiplies its per-item limit by the capped machine count.
     */
    public int itemLimit(ItemStack stack) {
        if (kind().isCatalyzer()) return CrystalCatalyzerRecipes.CATALYST_LIMIT;
        if (kind() == AdaptiveKind.TESLA) return teslaMaterialLimit();
        return kind().itemLimit(stack) * machines();
    }

    /**
     * Fake kinds read their machine processing rules first. An output limit of 0 means "use
     * min(64, item max stack)". A positive input limit raises the slot limit to the larger of
     * itemLimit and that value, for example 1000 against 512 gives 1000. Data carriers in REAL
     * input slots skip this so they fall through to the one-item rule below.
     */
    public int slotLimit(int slot, ItemStack stack) {
        if (kind().isFake()) {
            var custom = MachineProcessingRecipes.forMachine(level, kind().fakeTier().id);
            if (slot == OUTPUT) return custom.outputLimit() == 0
                    ? Math.min(64, stack.getMaxStackSize())
                    : custom.outputLimit();
            if (slot >= 0 && slot < kind().inputs && custom.inputLimit() > 0
                    && (kind() != AdaptiveKind.REAL || (!FakeDataFlow.isCarrier(stack)
                    && FakeDataFlow.wrappedData(stack) == null))) {
                return Math.max(itemLimit(stack), custom.inputLimit());
            }
        }
        // In a REAL machine, an input slot holding a data carrier or wrapped data takes exactly
        // one item, matching canPlaceItem, which accepts wrapped data only as a single item.
        if (kind() == AdaptiveKind.REAL && slot >= 0 && slot < kind().inputs
                && (FakeDataFlow.isCarrier(stack) || FakeDataFlow.wrappedData(stack) != null)) {
            return 1;
        }
        // Non-catalyzer kinds end at itemLimit; catalyzers scale only the output slot by machines
        // and keep inputs at the fixed catalyst limit.
        if (!kind().isCatalyzer()) return itemLimit(stack);
        if (slot == OUTPUT) return CrystalCatalyzerRecipes.OUTPUT_LIMIT * machines();
        return CrystalCatalyzerRecipes.CATALYST_LIMIT;
    }

    public boolean catalyzerDust() { return catalyzerDust; }
    public boolean catalyzerDirect() { return catalyzerDirect; }
    public ItemStack catalyzerSelection() { return catalyzerSelection.copy(); }
    /**
     * Switching dust mode changes which recipe matches, so an unstarted catalyzer plan is dropped
     * before the next tick plans again.
     */
    public void toggleCatalyzerMode() {
        catalyzerDust = !catalyzerDust;
        cancelCatalyzerPlan();
        setChanged();
    }
    public void toggleCatalyzerDirect() {
        catalyzerDirect = !catalyzerDirect;
        setChanged();
    }
    /**
     * Choosing the current selection again clears it. Choosing something else records the choice
     * as a one-item copy and cancels an unstarted plan.
     */
    public void selectCatalyzer(ItemStack choice) {
        if (ItemStack.isSameItemSameComponents(catalyzerSelection, choice)) {
            catalyzerSelection = ItemStack.EMPTY;
            catalyzerReplacing = false;
        } else {
            // A replacement is flagged when a previous selection existed or slot 0 holds a
            // different item; because of the |=, a pending replacement stays flagged until
            // pullCatalyzerInputs has sent the old contents back.
            catalyzerReplacing |= !catalyzerSelection.isEmpty() || !getItem(0).isEmpty()
                    && !ItemStack.isSameItemSameComponents(getItem(0), choice);
            catalyzerSelection = choice.copyWithCount(1);
            cancelCatalyzerPlan();
        }
        setChanged();
    }
    /**
     * Only drops a catalyzer plan that has not yet reserved fluid or produced output. After the
     * final tick the fluid is already taken, so that job must run through commitCatalyzer and
     * deliverCatalyzer instead.
     */
    private void cancelCatalyzerPlan() {
        if (work != null && work.catalyzer
                && work.reservedFluid.isEmpty()
                && !work.catalyzerProduced) {
            work = null;
        }
    }
    /**
     * The dust limit is 1024 per machine times (1 + card bonus); a card scoring 10 adds 1 and a
     * card scoring 20 adds 2. For example 2 machines with one of each card give 1024 × 2 × 4 =
     * 8192. The long product is capped at Integer.MAX_VALUE before toIntExact.
     */
    private int teslaMaterialLimit() {
        long multiplier = 1;
        for (int i = UPGRADE; i < SIZE; i++) {
            multiplier += switch (card(getItem(i))) {
                case 10 -> 1;
                case 20 -> 2;
                default -> 0;
            };
        }
        return Math.toIntExact(Math.min(Integer.MAX_VALUE, 1024L * machines() * multiplier));
    }
    /**
     * Parallel Tesla operations equal machines() plus the same card bonuses as the dust limit, for
     * example 3 machines and two 20-scoring cards give 3 + 4 = 7, capped at Integer.MAX_VALUE.
     */
    private int teslaParallel() {
        long result = machines();
        for (int i = UPGRADE; i < SIZE; i++) {
            result += switch (card(getItem(i))) {
                case 10 -> 1;
                case 20 -> 2;
                default -> 0;
            };
        }
        return Math.toIntExact(Math.min(Integer.MAX_VALUE, result));
    }
    public ContainerData getSettings() { return settings; }
    @Override
    public MultiplicationUpgrade multiplicationUpgrade() { return multiplication; }

    @Override public int getContainerSize() { return SIZE; }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
    @Override protected Component getDefaultName() { return Component.translatable("block.ae2mm.ae_adaptive_compact_factory"); }
    /**
     * Fusion machines open the crafting-core menu over this entity; every other kind uses the
     * factory menu, which reads settings through getSettings().
     */
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return kind().isFusion()
                ? new CraftingCoreMenu(id, inventory, this)
                : new AdaptiveCompactFactoryMenu(id, inventory, this);
    }
    public AdaptiveFusion fusion() { return fusion; }
    /**
     * The non-fusion branch passes worldPosition as extra open data through NeoForge's openMenu
     * overload, so the client menu can locate this block; the fusion menu is opened without it.
     */
    public void openMachineMenu(Player player) {
        if (kind().isFusion()) {
            player.openMenu(this);
        } else {
            player.openMenu(this, worldPosition);
        }
    }
    /**
     * Container-wide limit: catalyzers use the catalyst limit and Tesla uses its dust limit;
     * otherwise a per-kind base (8192 simulation, 16384 overload, 512 fake, 64 else) is multiplied
     * by machines(), so 3 overload machines give 49152.
     */
    @Override public int getMaxStackSize() {
        return kind().isCatalyzer() ? CrystalCatalyzerRecipes.CATALYST_LIMIT : kind() == AdaptiveKind.TESLA ? teslaMaterialLimit()
                : (kind() == AdaptiveKind.SIMULATION ? 8192
                : kind() == AdaptiveKind.OVERLOAD ? 16384
                : kind().isFake() ? 512
                : 64) * machines();
    }
    @Override public int getMaxStackSize(ItemStack stack) {
        return ResearchNotes.isNote(stack) ? 1 : itemLimit(stack);
    }
    /**
     * Writing the machine slot runs machineContentsChanged first, so kind-dependent settings and
     * the energy clamp follow the new machine before the entity is marked dirty.
     */
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); if (slot == MACHINE) machineContentsChanged(); setChanged(); }
    @Override public ItemStack removeItem(int slot, int amount) {
        var result = super.removeItem(slot, amount);
        if (slot == MACHINE) machineContentsChanged();
        return result;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        var result = super.removeItemNoUpdate(slot);
        if (slot == MACHINE) machineContentsChanged();
        return result;
    }
    /**
     * Reacts to a new or removed machine: resets research progress for the new stack, and clamps
     * the buffer so fewer machines shrink it and discard the excess. Settings that only apply to
     * Tesla or catalyzers are cleared when the new kind doesn't use them. Capabilities are
     * invalidated because the item and fluid handlers depend on kind().
     */
    private void machineContentsChanged() {
        research.reset(getItem(MACHINE));
        stored = Math.min(stored, getAEMaxPower());
        if (kind() != AdaptiveKind.TESLA) autoPullTeslaDust = false;
        if (!kind().isCatalyzer()) {
            catalyzerSelection = ItemStack.EMPTY;
            catalyzerReplacing = false;
            catalyzerDirect = false;
            catalyzerDust = false;
        }
        if (level != null) level.invalidateCapabilities(worldPosition);
    }
    public static boolean matrix(ItemStack stack) {
        return TeslaCoilNative.isMatrix(stack);
    }
    /**
     * Maps the two recognized upgrade card registry ids to 10 and 20 and anything else to 0.
     * duration() subtracts these values directly as ticks, and the Tesla limits turn them into
     * bonuses of 1 and 2.
     */
    public static int card(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        return switch (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()) {
            case "ae2:speed_card" -> 10;
            case "ae2cs:overload_card" -> 20;
            default -> 0;
        };
    }
    /**
     * Checks run in order, so wrapped data is tested before the general input rule and only a
     * single REAL-mode item passes. The output slot falls through every branch and ends at the
     * slot < UPGRADE test, so nothing is ever placed into it directly.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0 && slot < kind().inputs
                && FakeDataFlow.wrappedData(stack) != null) {
            return kind() == AdaptiveKind.REAL && stack.getCount() == 1;
        }
        // On the client (or with no level) catalyzer slot 0 accepts anything. On the server it
        // refuses while a replacement is pending, insists on the current selection if any, and
        // requires an item known to the catalyzer recipes.
        if (slot == 0 && kind().isCatalyzer()) {
            return level == null || level.isClientSide || !catalyzerReplacing
                    && (catalyzerSelection.isEmpty()
                    || ItemStack.isSameItemSameComponents(catalyzerSelection, stack))
                    && CrystalCatalyzerRecipes.known(level, stack);
        }
        // Active input slots accept any stack except on Tesla machines, which take only the items
        // the Tesla helper reports as dust.
        if (slot >= 0 && slot < kind().inputs) {
            return kind() == AdaptiveKind.TESLA ? TeslaCoilNative.isDust(stack) : true;
        }
        // While the machine is locked, only an identical stack can go into the machine slot, so
        // the count can change but the kind cannot.
        if (slot == MACHINE) return acceptsMachine(stack)
                && (!machineLocked() || ItemStack.isSameItemSameComponents(getItem(MACHINE), stack));
        if (slot == MATRIX) return (kind() == AdaptiveKind.OVERLOAD
                || kind() == AdaptiveKind.TESLA
                || kind() == AdaptiveKind.SIMULATION
                || kind().isCatalyzer())
                && matrix(stack) && !matrixLocked();
        // Matrix placement is limited to kinds that read it and is blocked while an overload job
        // is pinned; remaining slots accept only recognized upgrade cards.
        if (slot < UPGRADE || slot >= SIZE) return false;
        return card(stack) > 0;
    }
    /**
     * Puts one card into each empty upgrade slot until the offered count runs out and returns how
     * many were used, for example 3 cards with two empty slots gives 2. The caller's stack is not
     * shrunk here.
     */
    public int installUpgradeCards(ItemStack stack) {
        if (card(stack) == 0) return 0;
        int used = 0;
        for (int i = UPGRADE; i < SIZE && used < stack.getCount(); i++) {
            if (getItem(i).isEmpty()) {
                setItem(i, stack.copyWithCount(1));
                used++;
            }
        }
        return used;
    }
    /**
     * Locks the machine while anything depends on its kind: fusion materials, a running or
     * unresolved job, pending multiplication output, either tank, the matrix, or any item in slots
     * 0 through OUTPUT.
     */
    public boolean machineLocked() {
        if (kind().isFusion() && fusion.hasMaterials()) return true;
        if (work != null || unresolvedWork != null || multiplication.hasPending()
                || !inputFluid.isEmpty() || !outputFluid.isEmpty()
                || !getItem(MATRIX).isEmpty()) {
            return true;
        }
        // Slots 0 through OUTPUT include the output, so undelivered products also keep the machine
        // locked.
        for (int i = 0; i <= OUTPUT; i++) if (!getItem(i).isEmpty()) return true;
        return false;
    }

    /**
     * Amounts to insert into the network, plus a copy of the matrix that goes to the player
     * instead.
     */
    private record MachineRemovalPlan(Map<AEKey, Long> network, ItemStack matrix) {
    }

    /**
     * Clients always answer true; on the server removal is allowed only when a full plan (fusion
     * or standard) can be built, which means every planned amount fits in a simulated network
     * insert.
     */
    public boolean canRemoveMachine(Player player) {
        return player != null && level != null
                && (level.isClientSide
                || (kind().isFusion()
                ? fusionRemovalPlan(player) != null
                : machineRemovalPlan(player) != null));
    }

    /**
     * Rebuilds the plan and then carries it out: network inserts first, then the slots, tanks, job
     * and pending state are cleared. Any amount the network refuses despite the simulation is
     * collected in fallback and given to multiplication.retain after clearPending, so the clear
     * does not wipe it.
     */
    public boolean evacuateForMachineRemoval(Player player) {
        if (player != null && level != null && level.isClientSide) return true;
        if (kind().isFusion()) return evacuateFusion(player);
        var plan = machineRemovalPlan(player);
        if (plan == null) return false;
        var grid = mainNode.getGrid();
        var storage = grid == null ? null : grid.getStorageService().getInventory();
        var source = IActionSource.ofMachine(this);
        var fallback = new LinkedHashMap<AEKey, Long>();
        // storage is null only when the grid vanished after the plan was built; everything planned
        // then goes unrecorded into fallback only if inserted, so this branch simply skips the
        // network step.
        if (storage != null) {
            for (var entry : plan.network().entrySet()) {
                long accepted = storage.insert(entry.getKey(), entry.getValue(), Actionable.MODULATE, source);
                if (accepted < entry.getValue()) {
                    fallback.merge(entry.getKey(), entry.getValue() - Math.max(0, accepted), Math::addExact);
                }
            }
        }
        // The part of the matrix the player could not hold was already counted in plan.network()
        // and inserted above; here the player receives the rest for real.
        var matrix = removeItemNoUpdate(MATRIX);
        if (!matrix.isEmpty()) insertPlayerInventory(player, matrix, false);
        for (int slot = 0; slot <= OUTPUT; slot++) removeItemNoUpdate(slot);
        inputFluid = FluidStack.EMPTY;
        outputFluid = FluidStack.EMPTY;
        if (work != null) {
            releaseQuota(work.quotaKey, work.quotaCopies);
            work = null;
        }
        unresolvedWork = null;
        // Pending output is cleared because its amounts were part of plan.network(); only the
        // network's refusals are retained again.
        multiplication.clearPending();
        multiplication.retain(fallback);
        setChanged();
        syncDisplay();
        return true;
    }

    /**
     * Combines pending multiplication output with fusion slots 0 to 17 into one map. Injectors in
     * slot 16 are first placed into a copy of the player's main inventory, and only what does not
     * fit goes to the network. Gives null when pending output is unresolved, the grid is missing,
     * or any entry fails a simulated insert.
     */
    private Map<AEKey, Long> fusionRemovalPlan(Player player) {
        if (level == null || player == null || multiplication.hasUnresolvedPending()) return null;
        var network = new LinkedHashMap<AEKey, Long>(multiplication.pendingSnapshot());
        for (int slot = 0; slot <= 17; slot++) {
            var stack = fusion.getItem(slot);
            // Slot 16 holds injectors, which go back to the player's bag first.
            if (slot == 16) {
                stack = placeFusionInjectors(copyPlayerBag(player), stack);
            }
            if (!stack.isEmpty()) addNetwork(network, AEItemKey.of(stack), stack.getCount());
        }
        // An empty plan needs no network, so a fusion machine with nothing inside can be removed
        // while offline.
        if (network.isEmpty()) return network;
        var grid = isNetworkOnline() ? mainNode.getGrid() : null;
        if (grid == null) return null;
        var storage = grid.getStorageService().getInventory();
        var source = IActionSource.ofMachine(this);
        for (var entry : network.entrySet()) {
            if (storage.insert(entry.getKey(), entry.getValue(), Actionable.SIMULATE, source) < entry.getValue()) {
                return null;
            }
        }
        return network;
    }

    /**
     * Carries out the fusion plan: pending output is flushed first, then each fusion slot except
     * 16 is inserted and stops the process at the first partial insert. Injectors go to the real
     * player inventory with any rest to the network. Fusion work is reset only when every injector
     * has left slot 16.
     */
    private boolean evacuateFusion(Player player) {
        var plan = fusionRemovalPlan(player);
        if (plan == null) return false;
        // storage stays null only for an empty plan, in which case every fusion slot besides 16 is
        // already empty and the loop below never reaches the insert.
        var storage = plan.isEmpty()
                ? null
                : mainNode.getGrid().getStorageService().getInventory();
        var source = IActionSource.ofMachine(this);
        // multiplication.tick() must succeed so pending output has left before the slots are
        // cleared; a false result aborts with everything still in place.
        if (!multiplication.tick()) return false;
        for (int slot = 0; slot <= 17; slot++) {
            if (slot == 16) continue;
            var stack = fusion.getItem(slot);
            if (stack.isEmpty()) continue;
            int accepted = Math.clamp(storage.insert(
                    AEItemKey.of(stack), stack.getCount(), Actionable.MODULATE, source), 0, stack.getCount());
            fusion.removeItem(slot, accepted);
            // A partial insert leaves the rest in the fusion slot and returns false, so the caller
            // keeps the machine installed.
            if (!fusion.getItem(slot).isEmpty()) return false;
        }
        var bag = player.getInventory();
        var injectors = placeFusionInjectors(bag.items, fusion.getItem(16));
        bag.setChanged();
        if (!injectors.isEmpty() && storage != null) {
            int accepted = Math.clamp(storage.insert(
                    AEItemKey.of(injectors), injectors.getCount(), Actionable.MODULATE, source), 0, injectors.getCount());
            injectors.shrink(accepted);
        }
        fusion.setItem(16, injectors);
        if (injectors.isEmpty()) {
            fusion.resetWork();
        }
        return injectors.isEmpty();
    }

    /**
     * Simulates the injector hand-back on a copy of the player's main inventory, then checks that
     * some slot is empty or holds the same machine item with room for at least one more.
     */
    public boolean canFitFusionMachineAfterEvacuation(Player player) {
        var bag = copyPlayerBag(player);
        placeFusionInjectors(bag, fusion.getItem(16));
        var machine = getItem(MACHINE);
        return bag.stream().anyMatch(slot -> slot.isEmpty()
                || ItemStack.isSameItemSameComponents(slot, machine)
                && slot.getCount() < slot.getMaxStackSize());
    }

    private static List<ItemStack> copyPlayerBag(Player player) {
        return new ArrayList<>(player.getInventory().items.stream().map(ItemStack::copy).toList());
    }

    /**
     * Places a stack into the given list in two passes: the first tops up matching stacks, the
     * second fills empty slots. It changes the list in place and returns what is left. For example
     * 40 injectors (max 64) with a slot of 50 and one empty slot: pass 0 moves 14, pass 1 moves
     * 26, and the result is empty.
     */
    private static ItemStack placeFusionInjectors(List<ItemStack> bag, ItemStack stack) {
        var remaining = stack.copy();
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < bag.size() && !remaining.isEmpty(); slot++) {
                var existing = bag.get(slot);
                boolean eligible = pass == 0
                        ? !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, remaining)
                        : existing.isEmpty();
                if (!eligible) continue;
                int moved = Math.max(0, Math.min(
                        remaining.getCount(),
                        remaining.getMaxStackSize() - existing.getCount()));
                if (moved == 0) continue;
                bag.set(slot, remaining.copyWithCount(existing.getCount() + moved));
                remaining.shrink(moved);
            }
        }
        return remaining;
    }

    /**
     * Builds the standard removal map from slots 0 through OUTPUT, pending output, the job's
     * reserved inputs and reserved fluid, and both tanks. Products and lightning output are
     * included only once the job has produced or reached its duration, and the output fluid only
     * at completion. Gives null on the client, with an unresolved job, or when any entry fails a
     * simulated network insert.
     */
    private MachineRemovalPlan machineRemovalPlan(Player player) {
        if (level == null || level.isClientSide || player == null || unresolvedWork != null) return null;
        var network = new LinkedHashMap<AEKey, Long>();
        for (int slot = 0; slot <= OUTPUT; slot++) addNetwork(network, getItem(slot));
        for (var entry : multiplication.pendingSnapshot().entrySet()) {
            addNetwork(network, entry.getKey(), entry.getValue());
        }
        if (work != null) {
            for (var stack : work.reserved) addNetwork(network, stack);
            // A catalyzer job counts as produced by its flag, other jobs by ticks reaching
            // duration; unfinished jobs give back their reserved inputs instead of products.
            if (work.catalyzerProduced || work.ticks >= work.duration) {
                for (var stack : work.products) addNetwork(network, stack);
                for (var entry : work.lightningOutput.entrySet()) addNetwork(network, entry.getKey(), entry.getValue());
            }
            addNetwork(network, work.reservedFluid);
            if (work.ticks >= work.duration) addNetwork(network, work.fluid);
        }
        addNetwork(network, inputFluid);
        addNetwork(network, outputFluid);
        // The matrix is offered to the player's inventory in simulation; only the part that would
        // not fit joins the network map.
        var matrix = getItem(MATRIX).copy();
        if (!matrix.isEmpty()) {
            var remaining = insertPlayerInventory(player, matrix, true);
            if (!remaining.isEmpty()) addNetwork(network, remaining);
        }
        if (network.isEmpty()) return new MachineRemovalPlan(network, matrix);
        if (!isNetworkOnline() || mainNode.getGrid() == null) return null;
        var storage = mainNode.getGrid().getStorageService().getInventory();
        var source = IActionSource.ofMachine(this);
        for (var entry : network.entrySet()) {
            if (storage.insert(entry.getKey(), entry.getValue(), Actionable.SIMULATE, source)
                    < entry.getValue()) {
                return null;
            }
        }
        return new MachineRemovalPlan(network, matrix);
    }

    /**
     * A single item wrapping data adds the wrapped key and amount instead of the carrier item
     * itself; wrapped data on a stack of more than one item is counted as plain items.
     */
    private static void addNetwork(Map<AEKey, Long> network, ItemStack stack) {
        if (stack.isEmpty()) return;
        var wrapped = FakeDataFlow.wrappedData(stack);
        if (wrapped != null && stack.getCount() == 1) {
            addNetwork(network, wrapped.what(), wrapped.amount());
        } else {
            addNetwork(network, AEItemKey.of(stack), stack.getCount());
        }
    }

    private static void addNetwork(Map<AEKey, Long> network, FluidStack fluid) {
        if (!fluid.isEmpty()) addNetwork(network, AEFluidKey.of(fluid), fluid.getAmount());
    }

    /**
     * Amounts of 0 or less are skipped; duplicate keys are summed with addExact, so an overflowing
     * total throws ArithmeticException.
     */
    private static void addNetwork(Map<AEKey, Long> network, AEKey key, long amount) {
        if (amount <= 0) return;
        network.merge(key, amount, Math::addExact);
    }

    /**
     * Places a stack into the player's inventory in two passes: first matching stacks up to
     * min(inventory max, item max), then empty slots. It scans every slot reported by
     * getContainerSize. With simulate set nothing changes and the return value is what would be
     * left.
     */
    private static ItemStack insertPlayerInventory(Player player, ItemStack stack, boolean simulate) {
        var remaining = stack.copy();
        var inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize() && !remaining.isEmpty(); i++) {
            var present = inventory.getItem(i);
            if (present.isEmpty() || !ItemStack.isSameItemSameComponents(present, remaining)) continue;
            int limit = Math.min(inventory.getMaxStackSize(), present.getMaxStackSize());
            int accepted = Math.min(remaining.getCount(), Math.max(0, limit - present.getCount()));
            if (accepted <= 0) continue;
            if (!simulate) present.grow(accepted);
            remaining.shrink(accepted);
        }
        for (int i = 0; i < inventory.getContainerSize() && !remaining.isEmpty(); i++) {
            if (!inventory.getItem(i).isEmpty()) continue;
            int accepted = Math.min(remaining.getCount(),
                    Math.min(inventory.getMaxStackSize(), remaining.getMaxStackSize()));
            if (accepted <= 0) continue;
            if (!simulate) inventory.setItem(i, remaining.copyWithCount(accepted));
            remaining.shrink(accepted);
        }
        return remaining;
    }
    /**
     * Tesla uses the helper's fixed process ticks. Other kinds start at 80 and subtract each
     * card's value, with a floor of 1, for example two 10-cards and one 20-card give 80 − 40 = 40.
     */
    public int duration() {
        if (kind() == AdaptiveKind.TESLA) return TeslaCoilNative.processTicks();
        int result = 80;
        for (int i = UPGRADE; i < SIZE; i++) result -= card(getItem(i));
        return Math.max(1, result);
    }
    /**
     * Base parallel is machines(), multiplied by the tier parallel for fake kinds. An overload
     * machine with a matrix adds the reflectively looked-up maximum for min(32, matrix count)
     * minus 1, for example 4 machines with a lookup result of 5 give 8.
     */
    private int parallel() {
        if (kind() == AdaptiveKind.TESLA) return teslaParallel();
        int count = machines();
        if (kind().isFake()) count *= kind().fakeTier().parallel;
        if (kind() != AdaptiveKind.OVERLOAD || !matrix(getItem(MATRIX))) return count;
        // The lookup result minus 1 is floored at 0 and the sum is capped at Integer.MAX_VALUE
        // before toIntExact, so a large lookup result cannot overflow.
        return Math.toIntExact(Math.min(Integer.MAX_VALUE,
                (long) count + Math.max(0, ((Number) NativeRecipes.staticCall(
                        "com.moakiee.ae2lt.machine.overloadfactory"
                                + ".OverloadProcessingFactoryInventory",
                        "getMaxParallelForMatrixCount",
                        Math.min(32, getItem(MATRIX).getCount()))).intValue() - 1)));
    }
    /**
     * A null side counts as enabled when any output side is set, which lets null-side callers use
     * the handlers. Otherwise each InfusionOutputSide is turned into a world direction from FACING
     * and its bit is tested.
     */
    private boolean outputEnabled(Direction dir) {
        if (dir == null) return outputSides != 0;
        var front = getBlockState().getValue(AdaptiveCompactFactoryBlock.FACING);
        for (var side : InfusionOutputSide.values())
            if (side.worldDirection(front) == dir) return (outputSides & side.mask()) != 0;
        return false;
    }

    /**
     * Fusion and self kinds expose no slots. Tesla exposes only its inputs, and other kinds add
     * the output slot on every face; canTakeItemThroughFace then limits extraction by side.
     */
    @Override public int[] getSlotsForFace(Direction side) {
        if (kind().isFusion() || kind().isSelf()) return new int[0];
        if (kind() == AdaptiveKind.TESLA) return IntStream.range(0, kind().inputs).toArray();
        return IntStream.concat(IntStream.range(0, kind().inputs), IntStream.of(OUTPUT)).toArray();
    }
    /**
     * An empty slot needs the whole incoming count to fit under slotLimit; an occupied slot only
     * needs one free place, so partial stacks still count as insertable.
     */
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot >= 0 && slot < kind().inputs && canPlaceItem(slot, stack)
                && (getItem(slot).isEmpty() ? stack.getCount() <= slotLimit(slot, stack)
                : getItem(slot).getCount() < slotLimit(slot, stack));
    }
    /**
     * Extraction is limited to the output slot on enabled sides, and never applies to Tesla or
     * self kinds, whose results go to the network.
     */
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return kind() != AdaptiveKind.TESLA && !kind().isSelf() && slot == OUTPUT && outputEnabled(side);
    }

    /**
     * Returns a new handler on each call that reads kind() live, so a machine swap changes its
     * behaviour at once. Fusion delegates to the fusion's own automation handler.
     */
    public IItemHandler getAutomationInventory(Direction side) {
        if (kind().isFusion()) return fusion.automation();
        return new IItemHandler() {
            // Ten slots cover inputs 0–8 and the output at 9; Tesla exposes only slot 0, and self
            // kinds expose none. check() throws for indexes outside this range.
            @Override public int getSlots() {
                return kind().isSelf() ? 0 : kind() == AdaptiveKind.TESLA ? 1 : 10;
            }
            private void check(int slot) {
                if (slot < 0 || slot >= getSlots()) throw new IndexOutOfBoundsException(slot);
            }
            @Override public ItemStack getStackInSlot(int slot) {
                check(slot);
                return getItem(slot).copy();
            }
            // Catalyzer and fake kinds report their per-slot limits; other kinds report the
            // container-wide getMaxStackSize().
            @Override public int getSlotLimit(int slot) {
                check(slot);
                return kind().isCatalyzer() || kind().isFake()
                        ? slotLimit(slot, getItem(slot))
                        : getMaxStackSize();
            }
            @Override public boolean isItemValid(int slot, ItemStack stack) {
                check(slot);
                return slot < kind().inputs && canPlaceItem(slot, stack);
            }
            // Refuses invalid or mismatched stacks whole and otherwise fills up to slotLimit,
            // returning the rest. For example a limit of 64 with 60 present and 10 offered accepts
            // 4 and returns 6; simulate computes the same result without writing.
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                check(slot);
                if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
                var present = getItem(slot);
                if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, stack)) return stack;
                int accepted = Math.min(stack.getCount(), Math.max(0,
                        slotLimit(slot, stack) - present.getCount()));
                if (!simulate && accepted > 0) {
                    setItem(slot, stack.copyWithCount(present.getCount() + accepted));
                }
                return stack.copyWithCount(stack.getCount() - accepted);
            }
            // Only allowed where canTakeItemThroughFace allows it, and capped at the item's max
            // stack size per call even when the output slot holds more.
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                check(slot);
                if (amount <= 0 || !canTakeItemThroughFace(slot, getItem(slot), side)) {
                    return ItemStack.EMPTY;
                }
                int count = Math.min(amount, Math.min(getItem(slot).getCount(),
                        getItem(slot).getMaxStackSize()));
                return simulate ? getItem(slot).copyWithCount(count) : removeItem(slot, count);
            }
        };
    }

    /**
     * Index 0 is the input tank and 1 the output tank; anything else throws. getTankCapacity calls
     * this purely for that range check. Returned stacks are copies.
     */
    public FluidStack tankContents(int tank) {
        if (tank < 0 || tank > 1) throw new IndexOutOfBoundsException(tank);
        return (tank == 0 ? inputFluid : outputFluid).copy();
    }
    public IFluidHandler getFluidHandler(Direction side) { return fluidHandler(side, false); }
    public IFluidHandler getGuiTank() { return fluidHandler(null, true); }
    /**
     * Builds a two-tank handler. Only tank 0 can be filled, and draining comes only from the
     * output tank. With gui set, draining always returns empty; otherwise it requires the side to
     * be enabled, and for a null side any enabled side.
     */
    private IFluidHandler fluidHandler(Direction side, boolean gui) {
        return new IFluidHandler() {
            @Override public int getTanks() { return 2; }
            @Override public FluidStack getFluidInTank(int tank) { return tankContents(tank); }
            // The output tank reports 0 capacity for kinds without fluid output; otherwise both
            // tanks share capacity().
            @Override public int getTankCapacity(int tank) {
                tankContents(tank);
                return tank == 1 && !kind().outputFluid() ? 0 : capacity();
            }
            // Fills need non-zero capacity, a matching or empty input tank, and for catalyzers no
            // pending replacement, so new fluid cannot mix with contents about to be returned.
            @Override public boolean isFluidValid(int tank, FluidStack fluid) {
                return tank == 0 && capacity() > 0 && !fluid.isEmpty()
                        && (!kind().isCatalyzer() || !catalyzerReplacing) && (inputFluid.isEmpty()
                        || FluidStack.isSameFluidSameComponents(inputFluid, fluid));
            }
            @Override public int fill(FluidStack fluid, FluidAction action) {
                if (!isFluidValid(0, fluid)) return 0;
                // Accepts up to the free space, for example capacity 8000 with 7000 stored and
                // 2000 offered accepts 1000.
                int accepted = Math.min(fluid.getAmount(), Math.max(0, capacity() - inputFluid.getAmount()));
                if (action.execute() && accepted > 0) {
                    inputFluid = fluid.copyWithAmount(inputFluid.getAmount() + accepted);
                    setChanged();
                }
                return accepted;
            }
            @Override public FluidStack drain(FluidStack fluid, FluidAction action) {
                return fluid.isEmpty() || !FluidStack.isSameFluidSameComponents(outputFluid, fluid)
                        ? FluidStack.EMPTY : drain(fluid.getAmount(), action);
            }
            // Draining is gated the same way as item extraction: the gui handler never drains and
            // other sides must be enabled outputs.
            @Override public FluidStack drain(int max, FluidAction action) {
                if (gui || max <= 0 || !outputEnabled(side)) return FluidStack.EMPTY;
                int count = Math.min(max, outputFluid.getAmount());
                var result = outputFluid.copyWithAmount(count);
                if (action.execute() && count > 0) {
                    outputFluid.shrink(count);
                    setChanged();
                }
                return result;
            }
        };
    }

    /**
     * Sends one tank to the network. Catalyzers return only the input tank, through
     * returnCatalyzerFluid, and only while online. Other kinds insert what the network accepts and
     * write back the rest, or write back the unchanged copy when offline.
     */
    public void clearTankToNetwork(int tank) {
        var stack = tankContents(tank);
        var grid = mainNode.getGrid();
        // The early return means a catalyzer's output tank is never cleared here.
        if (kind().isCatalyzer()) {
            if (grid != null && isNetworkOnline() && tank == 0) {
                returnCatalyzerFluid(grid.getStorageService().getInventory(),
                        IActionSource.ofMachine(this));
                syncDisplay();
            }
            return;
        }
        if (!stack.isEmpty() && isNetworkOnline() && grid != null) {
            long accepted = grid.getStorageService().getInventory().insert(
                    AEFluidKey.of(stack), stack.getAmount(), Actionable.MODULATE, IActionSource.ofMachine(this));
            stack.shrink(Math.clamp(accepted, 0, stack.getAmount()));
        }
        // The shrunk copy replaces the live tank, so whatever the network refused stays in the
        // machine.
        if (tank == 0) inputFluid = stack;
        else outputFluid = stack;
        setChanged();
        syncDisplay();
    }

    /**
     * Skips when auto-export is off, no side is set, there is nothing to push, or the kind sends
     * its output to the network itself (Tesla, or a catalyzer in direct mode). Each enabled side
     * with a loaded chunk gets items first, then fluid.
     */
    private void pushAdjacent() {
        if (!autoExport || outputSides == 0 || (getItem(OUTPUT).isEmpty() && outputFluid.isEmpty())
                || kind() == AdaptiveKind.TESLA
                || kind().isCatalyzer() && catalyzerDirect) return;
        var front = getBlockState().getValue(AdaptiveCompactFactoryBlock.FACING);
        for (var side : InfusionOutputSide.values()) {
            var dir = side.worldDirection(front);
            var pos = worldPosition.relative(dir);
            if (!outputEnabled(dir) || !level.hasChunkAt(pos)) continue;
            IItemHandler items = getItem(OUTPUT).isEmpty() ? null : level.getCapability(
                    Capabilities.ItemHandler.BLOCK, pos, dir.getOpposite());
            // An adjacent pattern provider is recognised only when its exposed generic inventory
            // on that face is its own return inventory; that provider is then used to flush
            // returns and to receive REAL-mode corrosion fluid.
            PatternProviderLogic provider = null;
            if ((!getItem(OUTPUT).isEmpty() || !outputFluid.isEmpty())
                    && level.getBlockEntity(pos) instanceof PatternProviderBlockEntity adjacent
                    && level.getCapability(AECapabilities.GENERIC_INTERNAL_INV, pos, dir.getOpposite())
                    == adjacent.getLogic().getReturnInv()) {
                provider = adjacent.getLogic();
            }
            if (items != null && !getItem(OUTPUT).isEmpty()) pushItems(items, provider);
            // In a REAL machine, output of the corrosion fluid goes to a recognised pattern
            // provider's return inventory instead of a fluid handler; any other fluid uses the
            // neighbour's fluid capability.
            if (provider != null && kind() == AdaptiveKind.REAL && !outputFluid.isEmpty()
                    && FakeDataFlow.CORROSION_FLUID.equals(BuiltInRegistries.FLUID.getKey(outputFluid.getFluid()))) {
                pushCorrosion(provider);
            } else {
                IFluidHandler target = outputFluid.isEmpty() ? null : level.getCapability(
                        Capabilities.FluidHandler.BLOCK, pos, dir.getOpposite());
                if (target != null && !outputFluid.isEmpty()) {
                    int accepted = Math.clamp(target.fill(outputFluid.copy(), IFluidHandler.FluidAction.EXECUTE),
                            0, outputFluid.getAmount());
                    if (accepted > 0) {
                        outputFluid.shrink(accepted);
                        setChanged();
                    }
                }
            }
        }
    }

    /**
     * Inserts the whole output tank into the provider's return inventory and removes only the
     * clamped accepted amount.
     */
    private void pushCorrosion(PatternProviderLogic provider) {
        var key = AEFluidKey.of(outputFluid);
        int offered = outputFluid.getAmount();
        int accepted = Math.clamp(provider.getReturnInv().insert(
                key, offered, Actionable.MODULATE, IActionSource.ofMachine(this)), 0, offered);
        if (accepted > 0) {
            outputFluid.shrink(accepted);
            setChanged();
        }
    }
    /**
     * Pushes the output stack repeatedly while it isn't empty. After each insert, if items remain
     * and a provider is present, the provider's returns are flushed to its network, which may free
     * space for another attempt. The loop stops once the output is empty or there is no provider,
     * or a flush fails.
     */
    private void pushItems(IItemHandler target, PatternProviderLogic provider) {
        while (!getItem(OUTPUT).isEmpty()) {
            var product = getItem(OUTPUT);
            int before = product.getCount();
            var remainder = BulkItemExport.insert(target, product);
            if (remainder.getCount() < before) setItem(OUTPUT, remainder);
            // Without a provider, one insert attempt per call is all that happens.
            if (remainder.isEmpty() || provider == null || !flushProviderReturns(provider)) return;
        }
    }
    /**
     * Uses mixin accessors to reach the provider's return node and source; returns true only when
     * that node is active with a grid, the buffer can insert, and the injection reports success.
     */
    private static boolean flushProviderReturns(PatternProviderLogic provider) {
        var access = (ProviderReturnAccess) provider;
        var node = access.amm$returnNode();
        var grid = node.getGrid();
        var buffer = provider.getReturnInv();
        return node.isActive() && grid != null && buffer.canInsert()
                && buffer.injectIntoNetwork(grid.getStorageService().getInventory(),
                access.amm$returnSource(), access::amm$returned);
    }

    /**
     * Online means an active node with at least one connection, so a node with no connections
     * counts as offline.
     */
    public boolean isNetworkOnline() {
        var node = mainNode.getNode();
        return node != null && node.isActive() && !node.getConnections().isEmpty();
    }
    /**
     * Order per tick: the time gate, a server-side check, lazy node creation and the ONLINE block
     * state, then the mode. Self and fusion kinds return early. Otherwise the buffer is charged
     * (unless the recipe draws network power directly), Tesla dust is pulled, then research or
     * processing runs, followed by export and display sync.
     */
    public void serverTick() {
        // The MachineTime gate comes first, so a refused tick skips even the node and block-state
        // updates.
        if (!MachineTime.enter(this)) return;
        if (level == null || level.isClientSide || isRemoved()) return;
        if (!mainNode.isReady()) mainNode.create(level, worldPosition);
        boolean online = isNetworkOnline();
        var state = getBlockState();
        if (state.getValue(AdaptiveCompactFactoryBlock.ONLINE) != online) {
            level.setBlock(worldPosition, state.setValue(AdaptiveCompactFactoryBlock.ONLINE, online), Block.UPDATE_CLIENTS);
        }
        // Self kinds only report IDLE; fusion runs its own tick, with its own charging and export.
        if (kind().isSelf()) { status = IDLE; syncDisplay(); return; }
        if (kind().isFusion()) { tickFusion(); syncDisplay(); return; }
        // A valid research note takes over the tick: no charging, no dust pull and no processing,
        // only note progress.
        boolean noteMode = research().valid();
        if (online && !noteMode && !usesDirectNetworkPower()) charge();
        if (online && !noteMode && kind() == AdaptiveKind.TESLA) pullTeslaDust();
        int previousOutput = getItem(OUTPUT).getCount();
        status = IDLE;
        if (noteMode) {
            if (research.tick(online)) { setChanged(); status = RUNNING; }
        } else if (online) {
            // Runtime and linkage failures from processing are logged under the kind id and shown
            // as ENERGY, so an error in a recipe helper does not stop the tick.
            try {
                if (!multiplication.tick()) status = BLOCKAGE;
                else process();
            } catch (RuntimeException | LinkageError exception) {
                status = ENERGY;
                NativeRecipes.report(kind().id, exception);
            }
        }
        // Pushes every fourth game tick, or right away when this tick grew the output stack.
        if (level.getGameTime() % 4L == 0
                || getItem(OUTPUT).getCount() > previousOutput) pushAdjacent();
        syncDisplay();
    }
    /**
     * Ticks the fusion unit. Pending multiplication output is flushed before and after, and a
     * failed flush marks BLOCKAGE. The buffer is topped up straight from grid energy, and results
     * in slot 17 are exported to enabled sides while any remain.
     */
    private void tickFusion() {
        status = IDLE;
        if (!multiplication.tick()) { status = BLOCKAGE; return; }
        // Demand is the missing buffer space; the grid extraction is handed to injectAEPower,
        // whose overflow is ignored because demand already fits.
        double demand = getAEMaxPower() - stored;
        if (demand > 0 && mainNode.isActive()) {
            mainNode.ifPresent(grid -> injectAEPower(grid.getEnergyService().extractAEPower(
                    demand, Actionable.MODULATE, PowerMultiplier.ONE), Actionable.MODULATE));
        }
        fusion.tick();
        if (fusion.isWorking()) status = RUNNING;
        // A second flush after fusion.tick() lets output produced during this tick be sent out at
        // once.
        if (!multiplication.tick()) status = BLOCKAGE;
        if (!fusion.isResult() || !autoExport || outputSides == 0) return;
        var front = getBlockState().getValue(AdaptiveCompactFactoryBlock.FACING);
        for (var side : InfusionOutputSide.values()) {
            if (!fusion.isResult() || (outputSides & side.mask()) == 0) continue;
            var direction = side.worldDirection(front);
            var targetPos = worldPosition.relative(direction);
            var target = level.hasChunkAt(targetPos) ? level.getCapability(
                    Capabilities.ItemHandler.BLOCK, targetPos, direction.getOpposite()) : null;
            if (target != null) fusion.setItem(17,
                    BulkItemExport.insert(target, fusion.getItem(17)));
        }
    }
    /**
     * Fills the buffer in two stages: first FE through the FactoryEnergy source at its AE-per-FE
     * rate, then any remaining room straight as AE. For example room 100 and a rate of 0.4 request
     * 250 FE; if 200 arrive, 80 AE are added and the AE stage covers the last 20.
     */
    private void charge() {
        double room = Math.max(0, getAEMaxPower() - stored);
        if (room <= 0) return;
        var grid = mainNode.getGrid();
        if (grid == null) return;
        var source = FactoryEnergy.source(grid, IActionSource.ofMachine(this));
        double ratio = source.aePerFe();
        if (room > 0 && ratio > 0 && Double.isFinite(ratio)) {
            // Flooring the FE request keeps it from overshooting the room; non-finite or zero
            // rates skip the FE stage.
            long requested = (long) Math.floor(room / ratio);
            long accepted = Math.clamp(source.fe(requested, false), 0, requested);
            injectAEPower(accepted * ratio, Actionable.MODULATE);
        }
        // Room is recomputed because the FE stage may have filled part or all of it.
        room = Math.max(0, getAEMaxPower() - stored);
        if (room > 0) injectAEPower(Math.clamp(source.ae(room, false), 0,
                room), Actionable.MODULATE);
    }
    /**
     * Only REAL kinds can draw network power directly. A running job uses its own flag; otherwise
     * the first candidate that matches one copy decides, which is how serverTick knows whether to
     * skip charging.
     */
    private boolean usesDirectNetworkPower() {
        if (kind() != AdaptiveKind.REAL || unresolvedWork != null) return false;
        if (work != null) return work.directNetworkPower;
        var inputs = items.subList(0, kind().inputs);
        for (var recipe : recipeMatches.candidates(
                NativeRecipes.all(level, kind()), inputs, inputFluid, getItem(OUTPUT))) {
            if (recipeMatches.match(recipe, inputs, inputFluid, 1) != null) {
                return usesDirectNetworkPower(recipe);
            }
        }
        return false;
    }
    private static boolean usesDirectNetworkPower(NativeRecipes.Entry recipe) {
        return recipe.nativeRecipe() instanceof FakeRecipes.Entry fake
                && fake.directNetworkPower();
    }
    private FactoryEnergy.Source networkPowerSource() {
        var grid = mainNode.getGrid();
        return grid == null ? null : FactoryEnergy.source(
                grid, IActionSource.ofMachine(this));
    }
    /**
     * Generic recipe path. Without a job it picks the first matching candidate that can start and
     * binary-searches the largest batch, then reserves inputs and fluid and records quota. With a
     * job it checks output room, lightning and data flow, pays energy and advances ticks; on the
     * final tick it hands out products and fluid.
     */
    private void process() {
        if (unresolvedWork != null) { status = ENERGY; return; }
        var mode = kind();
        if (mode == AdaptiveKind.NONE) return;
        if (mode == AdaptiveKind.TESLA) {
            processTesla();
            return;
        }
        if (mode.isCatalyzer()) {
            processCatalyzer();
            return;
        }
        // startedCopies stays 0 unless this same call started the job, so MachineTime.completed
        // gets a non-zero count only when a job starts and finishes in one tick.
        int startedCopies = 0;
        FactoryEnergy.Source directPower = null;
        if (work == null) {
            var inputs = items.subList(0, mode.inputs);
            boolean found = false;
            var lightningSearch = new LightningSearch();
            // Fake kinds pass the output slot to the candidate filter; other kinds pass an empty
            // stack.
            for (var recipe : recipeMatches.candidates(
                    NativeRecipes.all(level, mode), inputs, inputFluid,
                    mode.isFake() ? getItem(OUTPUT) : ItemStack.EMPTY)) {
                if (recipeMatches.match(recipe, inputs, inputFluid, 1) == null) continue;
                found = true;
                var tier = mode.fakeTier();
                // Fake tiers read a server-wide quota for the recipe; other kinds are treated as
                // unlimited. A remaining quota of 0 ends the whole search with FAKE_LIMIT.
                var quotaData = tier == null ? null
                        : FakeQuotaData.get(level.getServer());
                int remaining = quotaData == null ? Integer.MAX_VALUE
                        : quotaData.remaining(tier, recipe.id());
                if (remaining == 0) {
                    status = FAKE_LIMIT;
                    return;
                }
                // One copy must fit. Fake tiers stop the whole search on BLOCKAGE, while other
                // kinds try the next candidate and keep BLOCKAGE only if nothing starts.
                if (!fits(products(recipe, 1), recipe.fluidOutput(), 1, false)) {
                    status = BLOCKAGE;
                    if (tier != null) return;
                    continue;
                }
                // Direct-power recipes must be able to pay one copy's energy from the network
                // before any batch size is tried.
                boolean direct = usesDirectNetworkPower(recipe);
                if (direct) {
                    directPower = networkPowerSource();
                    if (directPower == null
                            || !FactoryEnergy.canPay(directPower, 0, recipe.energy())) {
                        status = ENERGY;
                        return;
                    }
                }
                int duration = duration();
                int base = parallel();
                int low = 1;
                // The upper bound is the lesser of MachineTime's parallel for this recipe and the
                // remaining quota.
                int high = Math.min(MachineTime.parallel(
                        recipe.id(), base, duration), remaining);
                int best = 0;
                int[] reserve = null;
                Map<AEKey, Long> bestLightning = null;
                int dataFlow = recipe.nativeRecipe() instanceof FakeRecipes.Entry fake
                        ? fake.dataFlow() : 0;
                // Data-flow recipes also cap copies by available data, for example high 10, 3 per
                // copy and 20 available give 20 / 3 = 6; 0 marks RESIDUE and moves to the next
                // candidate.
                if (dataFlow > 0) {
                    high = (int) (FakeDataFlow.available(
                            inputs, (long) high * dataFlow) / dataFlow);
                    if (high == 0) {
                        status = RESIDUE;
                        continue;
                    }
                }
                // Binary search for the largest batch that matches, has lightning, power and output room.
                while (low <= high) {
                    // The search assumes each test is monotonic in count. For example with low 1
                    // and high 8: 4 passes (low 5), 6 fails (high 5), 5 passes, so best is 5.
                    int count = low + (high - low) / 2;
                    int[] candidate = recipeMatches.match(recipe, inputs, inputFluid, count);
                    var plan = candidate == null ? null : lightningPlan(
                            recipe, count, mode, lightningSearch);
                    // A count is rejected when inputs don't match, lightning can't be planned, or
                    // output won't fit. Direct power needs the network to pay the whole batch for
                    // any count above 1. Buffered power needs stored AE to cover the whole batch
                    // only for counts above base parallel, while counts up to base are paid tick
                    // by tick.
                    if (candidate == null || plan == null
                            || (direct ? count != 1 && !FactoryEnergy.canPay(
                            directPower, 0, recipe.energy() * count)
                            : count > base
                            && getAECurrentPower() < recipe.energy() * count)
                            || !fits(products(recipe, count), recipe.fluidOutput(), count, false)) {
                        high = count - 1;
                        continue;
                    }
                    best = count;
                    reserve = candidate;
                    bestLightning = plan;
                    low = count + 1;
                }
                // No count passed the search, which is most often a lightning shortage, so
                // LIGHTNING is reported and the next candidate is tried.
                if (best == 0) {
                    status = LIGHTNING;
                    continue;
                }
                // Work is an inner class; building it captures the current boosted state of the
                // multiplication upgrade.
                var started = this.new Work();
                started.duration = duration;
                started.total = recipe.energy() * best;
                started.products = products(recipe, best);
                started.directNetworkPower = direct;
                started.dataFlow = (long) dataFlow * best;
                // Fluid output is scaled by the multiplication upgrade for best copies; toIntExact
                // throws if the scaled amount exceeds an int.
                started.fluid = recipe.fluidOutput().isEmpty()
                        ? FluidStack.EMPTY : recipe.fluidOutput().copyWithAmount(
                        Math.toIntExact(MultiplicationUpgrade.amount(
                                this, recipe.fluidOutput().getAmount(), best)));
                started.lightning = bestLightning;
                if (started.lightning == null) {
                    status = LIGHTNING;
                    continue;
                }
                // Quota is reserved only after everything else passed. The key is stored only for
                // tiers with a non-zero limit, so releaseQuota later gives back only limited
                // quotas.
                if (quotaData != null) {
                    if (!quotaData.reserve(tier, recipe.id(), best)) {
                        status = FAKE_LIMIT;
                        continue;
                    }
                    if (tier.limit != 0) {
                        started.quotaKey = FakeQuotaData.key(tier, recipe.id());
                        started.quotaCopies = best;
                    }
                }
                // reserve holds per-slot counts from the match; those counts are moved out of the
                // slots into work.reserved, so a removal or break can hand them back.
                for (int i = 0; i < reserve.length; i++) {
                    if (reserve[i] > 0) {
                        started.reserved.add(getItem(i).copyWithCount(reserve[i]));
                        getItem(i).shrink(reserve[i]);
                    }
                }
                // The input fluid is reserved as fluidAmount × best, using the input tank's fluid
                // type, and taken from the tank at once.
                started.reservedFluid = inputFluid.copyWithAmount(recipe.fluidAmount() * best);
                inputFluid.shrink(started.reservedFluid.getAmount());
                work = started;
                work.timeRecipe = recipe.id();
                startedCopies = best;
                setChanged();
                break;
            }
            // With no job started: IDLE if all inputs and the tank are empty, RESIDUE if something
            // is present but matched nothing; if a candidate matched but failed, its status stays.
            if (work == null) {
                if (!found) status = inputFluid.isEmpty() && inputs.stream().allMatch(ItemStack::isEmpty)
                        ? IDLE : RESIDUE;
                return;
            }
        }
        // Output room is checked again every tick with already-scaled amounts, because other
        // output may have arrived since the job started.
        if (!fits(work.products, work.fluid, 1, true)) { status = BLOCKAGE; return; }
        if (!payLightning(work)) {
            status = LIGHTNING;
            return;
        }
        // MachineTime.advance decides the next tick value for this recipe; nothing is stored until
        // energy for that tick is paid.
        int nextTick = MachineTime.advance(
                work.timeRecipe, work.ticks, work.duration);
        Map<Integer, ItemStack> drainedCarriers = null;
        // On the final tick data is debited as a planned carrier rewrite; on earlier ticks the
        // data only has to still be available, and RESIDUE is reported if either step fails.
        if (work.dataFlow > 0) {
            var inputs = items.subList(0, mode.inputs);
            if (nextTick >= work.duration) {
                drainedCarriers = FakeDataFlow.planDebit(inputs, work.dataFlow);
                if (drainedCarriers == null) {
                    status = RESIDUE;
                    return;
                }
            } else if (FakeDataFlow.available(inputs, work.dataFlow)
                    < work.dataFlow) {
                status = RESIDUE;
                return;
            }
        }
        // Direct power pays the full total on the first tick it can; buffered power pays in
        // proportion to progress, for example total 800 over 80 ticks at nextTick 20 targets 200.
        double target = work.directNetworkPower
                ? work.total : work.total * nextTick / work.duration;
        if (work.paid < target) {
            double before = work.paid;
            if (work.directNetworkPower) {
                var source = directPower == null ? networkPowerSource() : directPower;
                if (source != null) work.paid = FactoryEnergy.pay(
                        source, work.paid, target);
            } else work.paid += extractAEPower(target - work.paid, Actionable.MODULATE, PowerMultiplier.ONE);
            if (work.paid > before) setChanged();
        }
        // A small tolerance keeps floating-point rounding from leaving a target unpaid by a tiny
        // fraction forever.
        if (work.paid + 0.0000001 < target) {
            status = ENERGY;
            return;
        }
        work.ticks = nextTick;
        status = RUNNING;
        setChanged();
        // Completion order: write the drained data carriers, insert products, then output fluid.
        // Fluid that exceeds the tank is retained by the multiplication upgrade instead of being
        // dropped.
        if (work.ticks >= work.duration) {
            if (drainedCarriers != null) {
                drainedCarriers.forEach(this::setItem);
            }
            for (var product : work.products) insertProduct(product);
            if (!work.fluid.isEmpty()) {
                int accepted = Math.min(work.fluid.getAmount(), Math.max(0, capacity() - outputFluid.getAmount()));
                if (accepted > 0) {
                    outputFluid = work.fluid.copyWithAmount(outputFluid.getAmount() + accepted);
                }
                if (accepted < work.fluid.getAmount()) {
                    multiplication.retain(AEFluidKey.of(work.fluid), work.fluid.getAmount() - accepted);
                }
            }
            // Passes the copy count only when the job started in this call; otherwise 0.
            MachineTime.completed(startedCopies);
            work = null;
            setChanged();
        }
    }
    /**
     * In direct mode the output slot is first returned to the network; if anything is left
     * afterwards, the status after the batch step is replaced by CATALYZER_STORAGE.
     */
    private void processCatalyzer() {
        var grid = mainNode.getGrid();
        if (grid == null) return;
        var inventory = grid.getStorageService().getInventory();
        var source = IActionSource.ofMachine(this);
        boolean outputWaiting = false;
        if (catalyzerDirect) {
            outputWaiting = !returnCatalyzerItem(OUTPUT, inventory, source);
        }
        processCatalyzerBatch(inventory, source);
        if (outputWaiting && !getItem(OUTPUT).isEmpty()) status = CATALYZER_STORAGE;
    }

    /**
     * Works as a small state machine: a produced job only delivers, a job with reserved fluid only
     * commits, and otherwise inputs are pulled, a batch is planned if none exists, and one tick of
     * energy is paid.
     */
    private void processCatalyzerBatch(
            MEStorage storage, IActionSource source) {
        if (work != null && work.catalyzerProduced) {
            deliverCatalyzer(storage, source);
            return;
        }
        if (work != null && !work.reservedFluid.isEmpty()) {
            commitCatalyzer(storage, source);
            return;
        }
        if (!pullCatalyzerInputs(storage, source)) return;
        var input = getItem(0);
        // A planned but unstarted batch is dropped when the catalyst in slot 0 no longer matches
        // it.
        if (work != null && !work.catalyzerCatalyst.isEmpty()
                && !input.isEmpty() && !ItemStack.isSameItemSameComponents(
                input, work.catalyzerCatalyst)) {
            work = null;
        }
        if (work == null) {
            var recipe = CrystalCatalyzerRecipes.matching(
                    level, input, catalyzerDust, inputFluid);
            // Too few catalysts or no recipe leaves the job unplanned; RESIDUE is shown only when
            // something is present and no recipe at all matches it.
            if (recipe == null || input.getCount() < recipe.perCatalyst()) {
                if ((!input.isEmpty() || !inputFluid.isEmpty())
                        && CrystalCatalyzerRecipes.find(
                        level, input, catalyzerDust, inputFluid) == null) {
                    status = RESIDUE;
                }
                return;
            }
            if (inputFluid.getAmount() < recipe.fluid().getAmount()) return;
            var output = recipe.output();
            // Output per copy is multiplied when a matrix is installed; multiplyExact throws on
            // int overflow.
            int perCopy = Math.multiplyExact(output.getCount(),
                    matrix(getItem(MATRIX)) ? CrystalCatalyzerRecipes.MATRIX_MULTIPLIER : 1);
            long room = catalyzerOutputRoom(output, storage, source);
            // Participants are limited by machines and by how many full fluid portions the tank
            // holds.
            int maxParticipants = Math.min(machines(),
                    inputFluid.getAmount() / recipe.fluid().getAmount());
            // Without lightning the limit is unbounded; otherwise it is the simulated network
            // stock divided per participant, for example 5 each, 4 possible and 12 available gives
            // 12 / 5 = 2.
            long availableLightning = recipe.lightning() <= 0
                    ? Long.MAX_VALUE
                    : storage.extract(recipe.lightningKey(),
                    (long) recipe.lightning() * maxParticipants,
                    Actionable.SIMULATE, source) / recipe.lightning();
            int participants = 0;
            int copies = 0;
            // Tries every participant count and keeps the first one that reaches the highest
            // number of copies, since only a strictly larger value replaces the best.
            for (int candidate = 1; candidate <= maxParticipants
                    && candidate <= availableLightning; candidate++) {
                int point = CrystalCatalyzerRecipes.copies(
                        candidate, input.getCount(), recipe.perCatalyst(),
                        perCopy, room);
                if (point > copies) {
                    copies = point;
                    participants = candidate;
                }
            }
            // With no copies: missing room shows CATALYZER_STORAGE in direct mode or BLOCKAGE
            // otherwise; with room, the shortfall is blamed on lightning.
            if (copies == 0) {
                status = room < perCopy && catalyzerDirect
                        ? CATALYZER_STORAGE : room < perCopy ? BLOCKAGE : LIGHTNING;
                return;
            }
            work = new Work();
            work.catalyzer = true;
            work.catalyzerCatalyst = input.copyWithCount(recipe.perCatalyst());
            work.catalyzerFluid = recipe.fluid().copyWithAmount(
                    recipe.fluid().getAmount() * participants);
            work.products = List.of(output.copyWithCount(copies * perCopy));
            int reduction = 0;
            for (int i = UPGRADE; i < SIZE; i++) reduction += card(getItem(i));
            work.duration = CrystalCatalyzerRecipes.duration(
                    recipe.ticks(), reduction);
            // Energy and the per-tick rate cap are converted from FE to AE and scaled by
            // participants.
            work.total = PowerUnit.FE.convertTo(
                    PowerUnit.AE, (long) recipe.energyFe() * participants);
            work.catalyzerRate = PowerUnit.FE.convertTo(
                    PowerUnit.AE, CrystalCatalyzerRecipes.MAX_FE_PER_TICK * participants);
            if (recipe.lightning() > 0) {
                work.lightning.put(recipe.lightningKey(),
                        (long) recipe.lightning() * participants);
            }
            setChanged();
        }
        // The batch waits without a status change until slot 0 and the tank again hold what it
        // needs.
        if (input.getCount() < work.catalyzerCatalyst.getCount()
                || !FluidStack.isSameFluidSameComponents(inputFluid, work.catalyzerFluid)
                || inputFluid.getAmount() < work.catalyzerFluid.getAmount()) return;
        var product = work.products.getFirst();
        // Room is checked every tick, because the output slot and network can fill while the batch
        // runs.
        if (catalyzerOutputRoom(product, storage, source) < product.getCount()) {
            status = catalyzerDirect ? CATALYZER_STORAGE : BLOCKAGE;
            return;
        }
        // Lightning is only simulated here; it is actually taken in commitCatalyzer once the ticks
        // finish.
        for (var requirement : work.lightning.entrySet()) {
            if (storage.extract(requirement.getKey(), requirement.getValue(),
                    Actionable.SIMULATE, source) < requirement.getValue()) {
                status = LIGHTNING;
                return;
            }
        }
        // The energy target grows with progress and each tick pays at most catalyzerRate, for
        // example total 600 over 30 ticks at tick 9 targets 200.
        double target = work.total * Math.min(work.duration, work.ticks + 1) / work.duration;
        work.paid += extractAEPower(Math.min(work.catalyzerRate,
                Math.max(0, target - work.paid)), Actionable.MODULATE, PowerMultiplier.ONE);
        if (work.paid + 0.0000001 < target) {
            status = ENERGY;
            return;
        }
        work.ticks++;
        status = RUNNING;
        setChanged();
        // Fluid is reserved only after the last tick, so cancelCatalyzerPlan can still drop the
        // plan until then.
        if (work.ticks < work.duration) return;
        work.reservedFluid = work.catalyzerFluid.copy();
        inputFluid.shrink(work.reservedFluid.getAmount());
        commitCatalyzer(storage, source);
    }

    /**
     * Takes the planned lightning; while any is missing it returns with LIGHTNING and retries next
     * tick from the reserved-fluid branch. Once paid, the job is marked produced so later ticks
     * only deliver.
     */
    private void commitCatalyzer(MEStorage storage, IActionSource source) {
        if (!payLightning(work)) {
            status = LIGHTNING;
            return;
        }
        work.catalyzerProduced = true;
        work.reservedFluid = FluidStack.EMPTY;
        setChanged();
        deliverCatalyzer(storage, source);
    }

    /**
     * Room is the local output slot's room plus, in direct mode only, a simulated network insert
     * capped at the slot limit.
     */
    private long catalyzerOutputRoom(ItemStack product, MEStorage storage, IActionSource source) {
        int limit = slotLimit(OUTPUT, product);
        long networkRoom = catalyzerDirect ? Math.clamp(storage.insert(
                AEItemKey.of(product), limit, Actionable.SIMULATE, source), 0, limit) : 0;
        return networkRoom + catalyzerLocalRoom(product);
    }

    /**
     * A different item in the output slot leaves no local room.
     */
    private int catalyzerLocalRoom(ItemStack product) {
        var present = getItem(OUTPUT);
        if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, product)) return 0;
        return Math.max(0, slotLimit(OUTPUT, product) - present.getCount());
    }

    /**
     * In direct mode it sends to the network first, then fills the output slot, and keeps the rest
     * as the job's product. For example 100 items, 70 accepted, 20 local room gives remaining 10
     * and CATALYZER_STORAGE.
     */
    private void deliverCatalyzer(MEStorage storage, IActionSource source) {
        var product = work.products.getFirst();
        int sent = catalyzerDirect
                ? Math.clamp(storage.insert(AEItemKey.of(product), product.getCount(),
                Actionable.MODULATE, source), 0, product.getCount())
                : 0;
        int local = Math.min(product.getCount() - sent, catalyzerLocalRoom(product));
        if (local > 0) setItem(OUTPUT, product.copyWithCount(getItem(OUTPUT).getCount() + local));
        int remaining = product.getCount() - sent - local;
        if (remaining == 0) work = null;
        else work.products = List.of(product.copyWithCount(remaining));
        // In direct mode any shortfall shows CATALYZER_STORAGE; otherwise leftovers show BLOCKAGE
        // and a full delivery shows RUNNING.
        status = catalyzerDirect && sent < product.getCount()
                ? CATALYZER_STORAGE : remaining > 0 ? BLOCKAGE : RUNNING;
        if (sent > 0 || local > 0 || remaining == 0) setChanged();
    }
    /**
     * Stocks inputs for the selected catalyst: old contents are returned when replacing or
     * mismatched, a wrong fluid is returned, and then catalysts and the recipe's fluid are pulled
     * from the network. With no selection it does nothing and returns true.
     */
    private boolean pullCatalyzerInputs(MEStorage storage, IActionSource source) {
        if (catalyzerSelection.isEmpty()) return true;
        var present = getItem(0);
        var selected = CrystalCatalyzerRecipes.find(
                level, catalyzerSelection, catalyzerDust, inputFluid);
        if (selected == null) selected = CrystalCatalyzerRecipes.find(
                level, catalyzerSelection, catalyzerDust, FluidStack.EMPTY);
        // Replacement must return both slot 0 and the tank completely before the flag clears; a
        // partial return stops with CATALYZER_STORAGE.
        if (catalyzerReplacing || !present.isEmpty() && !ItemStack.isSameItemSameComponents(
                present, catalyzerSelection)) {
            boolean itemsReturned = returnCatalyzerItem(0, storage, source);
            boolean fluidReturned = returnCatalyzerFluid(storage, source);
            if (!itemsReturned || !fluidReturned) {
                status = CATALYZER_STORAGE;
                return false;
            }
            catalyzerReplacing = false;
            setChanged();
        }
        var matchedFluid = selected == null ? FluidStack.EMPTY : selected.fluid();
        // A tank holding a fluid other than the selected recipe's is returned before new fluid is
        // pulled.
        if (!matchedFluid.isEmpty() && !inputFluid.isEmpty()
                && !FluidStack.isSameFluidSameComponents(inputFluid, matchedFluid)
                && !returnCatalyzerFluid(storage, source)) {
            status = CATALYZER_STORAGE;
            return false;
        }
        int current = getItem(0).getCount();
        // Catalysts are pulled up to the slot limit, which is the fixed catalyst limit for
        // catalyzers.
        int itemRoom = Math.max(0, slotLimit(0, catalyzerSelection) - current);
        if (itemRoom > 0) {
            int moved = Math.clamp(storage.extract(AEItemKey.of(catalyzerSelection),
                    itemRoom, Actionable.MODULATE, source), 0, itemRoom);
            if (moved > 0) setItem(0, catalyzerSelection.copyWithCount(current + moved));
        }
        if (!matchedFluid.isEmpty()) {
            int room = Math.max(0, capacity() - inputFluid.getAmount());
            if (room > 0) {
                int moved = Math.clamp(storage.extract(AEFluidKey.of(matchedFluid),
                        room, Actionable.MODULATE, source), 0, room);
                if (moved > 0) {
                    inputFluid = matchedFluid.copyWithAmount(inputFluid.getAmount() + moved);
                    setChanged();
                }
            }
        }
        // Inputs are still pulled when no recipe matches the selection, but processing stops with
        // RESIDUE.
        if (selected == null) {
            status = RESIDUE;
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the whole slot went to the network; a partial insert leaves the rest
     * in place.
     */
    private boolean returnCatalyzerItem(int slot, MEStorage storage, IActionSource source) {
        var stack = getItem(slot);
        if (stack.isEmpty()) return true;
        int sent = Math.clamp(storage.insert(AEItemKey.of(stack), stack.getCount(),
                Actionable.MODULATE, source), 0, stack.getCount());
        if (sent > 0) setItem(slot, stack.copyWithCount(stack.getCount() - sent));
        return sent == stack.getCount();
    }

    /**
     * Returns true only once the input tank is empty.
     */
    private boolean returnCatalyzerFluid(MEStorage storage, IActionSource source) {
        if (inputFluid.isEmpty()) return true;
        int sent = Math.clamp(storage.insert(AEFluidKey.of(inputFluid), inputFluid.getAmount(),
                Actionable.MODULATE, source), 0, inputFluid.getAmount());
        if (sent > 0) {
            inputFluid.shrink(sent);
            setChanged();
        }
        return inputFluid.isEmpty();
    }

    /**
     * Auto-pull works only in non-extreme Tesla mode with the helper available, and only into an
     * empty slot or one already holding dust.
     */
    private void pullTeslaDust() {
        if (!autoPullTeslaDust || kind() != AdaptiveKind.TESLA
                || teslaExtremeMode() || !TeslaCoilNative.available()) return;
        var present = getItem(0);
        if (!present.isEmpty() && !TeslaCoilNative.isDust(present)) return;
        // An empty slot pulls the item found under a fixed registry id; otherwise the present dust
        // type is pulled.
        var prototype = present.isEmpty()
                ? new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.parse("ae2lt:overload_crystal_dust")))
                : present.copyWithCount(1);
        int room = Math.max(0, itemLimit(prototype) - present.getCount());
        if (room <= 0) return;
        var grid = mainNode.getGrid();
        if (grid == null) return;
        var dust = AEItemKey.of(prototype);
        var inventory = grid.getStorageService().getInventory();
        var source = IActionSource.ofMachine(this);
        // A simulated extract sets the amount before the real one, and both are clamped, so the
        // slot never grows past the room computed above.
        long available = Math.clamp(inventory.extract(
                dust, room, Actionable.SIMULATE, source), 0, room);
        if (available <= 0) return;
        long moved = Math.clamp(inventory.extract(
                dust, available, Actionable.MODULATE, source), 0, available);
        if (moved > 0) setItem(0, prototype.copyWithCount(
                Math.toIntExact(present.getCount() + moved)));
    }

    /**
     * Tesla path: plan a job in high or extreme mode if none exists, pay lightning and energy each
     * tick until duration, then use up the reserved dust and deliver the lightning output to the
     * network, retrying delivery until it is all accepted.
     */
    private void processTesla() {
        if (!TeslaCoilNative.available()) { status = ENERGY; return; }
        // An extreme job that has not paid or reserved anything is discarded, so switching the
        // matrix can restart in the other mode.
        if (work != null && work.tesla && work.teslaExtreme
                && work.ticks == 0 && work.paid == 0
                && work.lightningPaid.isEmpty() && work.reserved.isEmpty()) {
            work = null;
            setChanged();
        }
        // Planning is gated by the machine processing rules for the chosen operation; a disallowed
        // operation idles.
        if (work == null) {
            boolean extreme = teslaExtremeMode();
            var operation = ResourceLocation.parse(extreme
                    ? "ae2mm:tesla/extreme"
                    : "ae2mm:tesla/high");
            var rules = MachineProcessingRecipes.forMachine(level, "adaptive/tesla");
            if (!rules.allows(operation)) {
                status = IDLE;
                return;
            }
            var highVoltage = TeslaCoilNative.outputKey(false);
            long requiredHighVoltage = 0;
            int requiredDust = 0;
            int best;
            // Extreme mode uses high-voltage lightning from the network instead of dust, limited
            // by teslaParallel and the stock divided by the amount each operation needs.
            if (extreme) {
                requiredHighVoltage = TeslaCoilNative.requiredHighVoltage();
                if (requiredHighVoltage <= 0) {
                    status = LIGHTNING;
                    return;
                }
                int parallelLimit = teslaParallel();
                long availableHighVoltage = availableLightning(
                        highVoltage, Math.multiplyExact(requiredHighVoltage, parallelLimit));
                best = (int) Math.min(parallelLimit,
                        availableHighVoltage / requiredHighVoltage);
            } else {
                requiredDust = TeslaCoilNative.requiredDust();
                if (requiredDust <= 0) { status = ENERGY; return; }
                var input = getItem(0);
                // High mode is limited by dust in slot 0, capped at the dust limit and divided by
                // the dust needed per operation.
                best = TeslaCoilNative.isDust(input)
                        ? Math.min(input.getCount(), teslaMaterialLimit()) / requiredDust : 0;
            }
            if (best <= 0) {
                status = extreme ? LIGHTNING : getItem(0).isEmpty() ? IDLE : RESIDUE;
                return;
            }
            var outputKey = extreme
                    ? TeslaCoilNative.outputKey(true) : highVoltage;
            // The count is cut to what the network would accept of the output key; 0 means the
            // network has no room.
            best = (int) Math.clamp(simulateLightning(outputKey, best), 0, best);
            if (best <= 0) { status = LIGHTNING_STORAGE; return; }
            double costPer = rules.energy(operation,
                    TeslaCoilNative.totalEnergyAE(extreme));
            if (!Double.isFinite(costPer) || costPer < 0) {
                status = ENERGY;
                return;
            }
            // Copies are funded from the current buffer, for example 1000 stored at 300 each gives
            // 3; a cost of 0 funds every copy.
            int funded = costPer == 0 ? best
                    : (int) Math.min(best, Math.floor((stored + 0.0000001) / costPer));
            // When one operation costs more than the whole buffer can hold, a single copy still
            // starts while any power is stored and pays over its ticks.
            if (funded == 0 && stored > 0 && costPer > getAEMaxPower()) funded = 1;
            if (funded <= 0) {
                status = ENERGY;
                return;
            }
            var teslaWork = this.new Work();
            teslaWork.tesla = true;
            teslaWork.teslaExtreme = extreme;
            teslaWork.duration = duration();
            teslaWork.total = costPer * funded;
            teslaWork.lightningOutput.put(outputKey, (long) funded);
            if (extreme) {
                teslaWork.lightning.put(highVoltage, Math.multiplyExact(
                        requiredHighVoltage, (long) funded));
            } else {
                int required = Math.multiplyExact(requiredDust, funded);
                teslaWork.reserved.add(getItem(0).copyWithCount(required));
                getItem(0).shrink(required);
            }
            work = teslaWork;
            setChanged();
        }
        // Pays outstanding lightning and then energy in proportion to the next tick, for example
        // total 900 over 3 ticks at tick 1 targets 600; a tick advances only when both are
        // covered.
        if (work.ticks < work.duration) {
            if (!payLightning(work)) { status = LIGHTNING; return; }
            double target = work.total * (work.ticks + 1) / work.duration;
            double payment = extractAEPower(Math.max(0, target - work.paid),
                    Actionable.MODULATE, PowerMultiplier.ONE);
            work.paid += payment;
            if (payment > 0) setChanged();
            if (work.paid + 0.0000001 < target) { status = ENERGY; return; }
            work.ticks++;
            setChanged();
        }
        status = RUNNING;
        // Remembers the running mode so the client shows the mode of the active job rather than
        // the current matrix state.
        runningTeslaExtreme = work.teslaExtreme;
        if (work.ticks < work.duration) return;
        // Reserved dust is used up at completion and is no longer returned on removal.
        if (!work.reserved.isEmpty()) {
            work.reserved.clear();
            setChanged();
        }
        // Undelivered output stays in lightningOutput, so each later tick retries delivery without
        // redoing the work.
        if (!deliverLightning(work)) {
            status = LIGHTNING_STORAGE;
            return;
        }
        work = null;
        setChanged();
    }

    /**
     * Inserts each output entry, removes fully accepted entries and lowers partially accepted
     * ones; gives true once nothing is left, and false without a grid.
     */
    private boolean deliverLightning(Work current) {
        var grid = mainNode.getGrid();
        if (grid == null) return false;
        var inventory = grid.getStorageService().getInventory();
        var source = IActionSource.ofMachine(this);
        for (var iterator = current.lightningOutput.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            long accepted = Math.clamp(inventory.insert(entry.getKey(), entry.getValue(),
                    Actionable.MODULATE, source), 0, entry.getValue());
            if (accepted > 0) setChanged();
            if (accepted == entry.getValue()) iterator.remove();
            else if (accepted > 0) entry.setValue(entry.getValue() - accepted);
        }
        return current.lightningOutput.isEmpty();
    }

    /**
     * Simulates a network insert and returns the amount accepted; 0 without a grid or for a
     * non-positive request.
     */
    private long simulateLightning(AEKey key, long amount) {
        if (amount <= 0) return 0;
        var grid = mainNode.getGrid();
        return grid == null ? 0 : grid.getStorageService().getInventory().insert(
                key, amount, Actionable.SIMULATE, IActionSource.ofMachine(this));
    }

    /**
     * Simulates a network extract, clamped to the request, to measure available stock.
     */
    private long availableLightning(AEKey key, long amount) {
        if (amount <= 0) return 0;
        var grid = mainNode.getGrid();
        return grid == null ? 0 : Math.clamp(grid.getStorageService()
                .getInventory().extract(key, amount,
                        Actionable.SIMULATE, IActionSource.ofMachine(this)), 0, amount);
    }

    /**
     * Empty outputs are dropped and each product is scaled by the multiplication upgrade for the
     * copy count.
     */
    private List<ItemStack> products(NativeRecipes.Entry recipe, int copies) {
        return recipe.outputs().stream().filter(stack -> !stack.isEmpty())
                .map(stack -> MultiplicationUpgrade.product(this, stack, copies)).toList();
    }

    /**
     * Fake kinds check a simulated network insert for each product and local tank space for fluid.
     * Other kinds stack products into a copy of the output slot and compare against itemLimit and
     * capacity. Fluid is scaled unless alreadyScaled is set.
     */
    private boolean fits(List<ItemStack> products, FluidStack fluid, int copies, boolean alreadyScaled) {
        long amount = fluid.isEmpty() || alreadyScaled ? fluid.getAmount()
                : MultiplicationUpgrade.amount(this, fluid.getAmount(), copies);
        if (kind().isFake()) {
            var grid = mainNode.getGrid();
            if (grid == null) return false;
            var storage = grid.getStorageService().getInventory();
            var source = IActionSource.ofMachine(this);
            for (var product : products) {
                if (product.isEmpty()) continue;
                if (storage.insert(AEItemKey.of(product), product.getCount(),
                        Actionable.SIMULATE, source) < product.getCount()) return false;
            }
            return fluid.isEmpty() || outputFluid.isEmpty() && amount <= capacity()
                    || FluidStack.isSameFluidSameComponents(outputFluid, fluid)
                    && outputFluid.getAmount() + amount <= capacity();
        }
        var present = getItem(OUTPUT).copy();
        // A boosted job (or machine, if no job) skips both size limits and checks only the item
        // and fluid types; overflow is later kept by multiplication.retain.
        boolean boosted = work == null ? MultiplicationUpgrade.active(this) : work.boosted;
        for (var product : products) {
            if (product.isEmpty()) continue;
            if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, product)) return false;
            long total = (long) present.getCount() + product.getCount();
            // Each product is added onto the running copy, so two products of the same item count
            // together against the limit.
            if (total > itemLimit(product) && !boosted) return false;
            present = product.copyWithCount((int) Math.min(Integer.MAX_VALUE, total));
        }
        if (!fluid.isEmpty()) {
            if (!outputFluid.isEmpty() && !FluidStack.isSameFluidSameComponents(outputFluid, fluid)) return false;
            if (outputFluid.getAmount() + amount > capacity() && !boosted) return false;
        }
        return true;
    }

    /**
     * Fake kinds send products straight to the network, and the remainder (or everything when
     * offline) is kept by multiplication.retain. Other kinds fill the output slot up to itemLimit
     * and retain the rest.
     */
    private void insertProduct(ItemStack product) {
        if (kind().isFake()) {
            var grid = mainNode.getGrid();
            if (grid == null) {
                multiplication.retain(AEItemKey.of(product), product.getCount());
                return;
            }
            var storage = grid.getStorageService().getInventory();
            long accepted = storage.insert(AEItemKey.of(product), product.getCount(),
                    Actionable.MODULATE, IActionSource.ofMachine(this));
            if (accepted < product.getCount()) {
                multiplication.retain(
                        AEItemKey.of(product), product.getCount() - Math.max(0, accepted));
            }
            return;
        }
        int accepted = Math.min(product.getCount(),
                Math.max(0, itemLimit(product) - getItem(OUTPUT).getCount()));
        if (accepted > 0) {
            setItem(OUTPUT, product.copyWithCount(getItem(OUTPUT).getCount() + accepted));
        }
        if (accepted < product.getCount()) {
            multiplication.retain(AEItemKey.of(product), product.getCount() - accepted);
        }
    }

    // Lazily snapshots the network's lightning stock and a native inventory holding the matrix.
    private final class LightningSearch {
        /**
         * Built at most once per planning pass and reused by every binary-search probe: a
         * reflectively built inventory holding the matrix, and simulated network stock of both
         * lightning keys.
         */
        private Object inventory;
        private long high;
        private long extreme;

        /**
         * Does nothing after the first successful call. It loads the lightning key class and
         * constants by reflection, records simulated extracts of the whole stock, and puts a
         * matrix copy at index OUTPUT of the constructed inventory. Reflection failures propagate
         * to lightningPlan.
         */
        void prepare() throws ReflectiveOperationException {
            if (inventory != null) return;
            Class<?> key = Class.forName(
                    "com.moakiee.ae2lt.me.key.LightningKey");
            AEKey hv = (AEKey) key.getField("HIGH_VOLTAGE").get(null);
            AEKey ehv = (AEKey) key.getField("EXTREME_HIGH_VOLTAGE").get(null);
            MEStorage storage = mainNode.getGrid().getStorageService().getInventory();
            IActionSource source = IActionSource.ofMachine(AdaptiveCompactFactoryBlockEntity.this);
            high = storage.extract(hv, Long.MAX_VALUE, Actionable.SIMULATE, source);
            extreme = storage.extract(ehv, Long.MAX_VALUE, Actionable.SIMULATE, source);
            inventory = NativeRecipes.construct(
                    "com.moakiee.ae2lt.machine.overloadfactory"
                            + ".OverloadProcessingFactoryInventory", (Runnable) () -> { });
            NativeRecipes.call(inventory, "setStackInSlot", OUTPUT,
                    getItem(MATRIX).copy());
        }
    }

    /**
     * Plans the lightning cost of a batch. Recipes without lightning get an empty map, which
     * counts as met. Simulation kinds use SimulationRoomNative. Others ask a reflective resolver
     * with per-copy lightning × copies and the snapshots; an empty result gives null, which means
     * the batch is refused.
     */
    private Map<AEKey, Long> lightningPlan(NativeRecipes.Entry recipe,
                                           int copies, AdaptiveKind mode, LightningSearch search) {
        if (recipe.lightning() <= 0) return new LinkedHashMap<>();
        if (mode == AdaptiveKind.SIMULATION) {
            var storage = mainNode.getGrid().getStorageService().getInventory();
            var source = IActionSource.ofMachine(this);
            return SimulationRoomNative.lightning(
                    recipe, getItem(MATRIX), copies, storage, source);
        }
        try {
            search.prepare();
            var plan = (Optional<?>) NativeRecipes.staticCall(
                    "com.moakiee.ae2lt.machine.overloadfactory.recipe"
                            + ".OverloadProcessingRecipeService",
                    "resolveLightningConsumption", search.inventory, recipe.tier(),
                    Math.multiplyExact((long) recipe.lightning(), copies),
                    search.high, search.extreme);
            // The resolver's empty Optional means the snapshots cannot cover the batch; the binary
            // search treats null as a failed count.
            if (plan.isEmpty()) return null;
            var result = new LinkedHashMap<AEKey, Long>();
            Object resolved = plan.get();
            result.put((AEKey) NativeRecipes.call(resolved, "primaryKey"),
                    ((Number) NativeRecipes.call(resolved, "primaryAmount")).longValue());
            if ((Boolean) NativeRecipes.call(resolved, "hasSecondary")) {
                result.put((AEKey) NativeRecipes.call(resolved, "secondaryKey"),
                        ((Number) NativeRecipes.call(resolved, "secondaryAmount")).longValue());
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes each outstanding lightning entry from the network, records what was paid and lowers
     * what is still owed, so the next call continues where this one stopped. Gives true once
     * nothing is owed, and false without a grid while anything remains.
     */
    private boolean payLightning(Work w) {
        if (w.lightning.isEmpty()) return true;
        var grid = mainNode.getGrid();
        if (grid == null) return w.lightning.isEmpty();
        var inventory = grid.getStorageService().getInventory();
        var source = IActionSource.ofMachine(this);
        for (var iterator = w.lightning.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            long paid = Math.clamp(inventory.extract(entry.getKey(), entry.getValue(),
                    Actionable.MODULATE, source), 0, entry.getValue());
            if (paid > 0) {
                w.lightningPaid.merge(entry.getKey(), paid, Math::addExact);
                setChanged();
            }
            if (paid == entry.getValue()) iterator.remove();
            else entry.setValue(entry.getValue() - paid);
        }
        return w.lightning.isEmpty();
    }

    /**
     * Gathers everything to drop on break: retained multiplication drops, all fusion slots, the
     * job's reserved inputs, produced catalyzer output, and reserved stacks from an unresolved
     * saved job. Quotas from either job are released.
     */
    public List<ItemStack> takeExtraDrops() {
        var result = new ArrayList<ItemStack>(multiplication.takeDrops());
        for (int slot = 0; slot <= 17; slot++) {
            var stack = fusion.removeItemNoUpdate(slot);
            if (!stack.isEmpty()) result.add(stack);
        }
        fusion.resetWork();
        if (work != null) {
            result.addAll(work.reserved);
            if (work.catalyzerProduced) result.addAll(work.products);
            releaseQuota(work.quotaKey, work.quotaCopies);
            work = null;
        }
        // The unresolved tag is read only for its reserved stacks and quota fields, so it gives
        // back inputs and quota even though it could not be rebuilt.
        if (unresolvedWork != null) {
            for (var tag : unresolvedWork.getList("Reserved", Tag.TAG_COMPOUND)) {
                result.add(loadStack((CompoundTag) tag, level.registryAccess()));
            }
            releaseQuota(unresolvedWork.getString("QuotaKey"),
                    unresolvedWork.getInt("QuotaCopies"));
            unresolvedWork = null;
        }
        return result;
    }

    /**
     * An empty key means no limited quota was reserved; release happens only on the server.
     */
    private void releaseQuota(String key, int copies) {
        if (key.isEmpty() || level == null || level.isClientSide) return;
        FakeQuotaData.get(level.getServer()).release(key, copies);
    }

    @Override public IManagedGridNode getMainNode() { return mainNode; }
    public void saveChanges() { setChanged(); }
    /**
     * The grid node is destroyed before the superclass runs, both on removal and on chunk unload.
     */
    @Override public void setRemoved() { mainNode.destroy(); super.setRemoved(); }
    @Override public void onChunkUnloaded() { mainNode.destroy(); super.onChunkUnloaded(); }
    public IEnergyStorage getForgeEnergyStorage() { return forgeEnergy; }
    @Override public double getAECurrentPower() { return stored; }
    /**
     * The buffer is the kind's base capacity times machines(), except fusion, which does not
     * scale; with no machine, non-fusion kinds get 0.
     */
    @Override public double getAEMaxPower() {
        return kind().baseEnergyCapacity() * (kind().isFusion() ? 1 : machines());
    }
    @Override public boolean isAEPublicPowerStorage() { return false; }
    @Override public AccessRestriction getPowerFlow() { return AccessRestriction.READ_WRITE; }
    /**
     * Returns what was not accepted, for example max 1000, stored 900 and 250 offered stores 100
     * and returns 150; non-finite or non-positive amounts come back untouched.
     */
    @Override public double injectAEPower(double amount, Actionable mode) {
        if (!Double.isFinite(amount) || amount <= 0) return amount;
        double accepted = Math.min(amount, Math.max(0, getAEMaxPower() - stored));
        if (mode == Actionable.MODULATE && accepted > 0) { stored += accepted; setChanged(); }
        return amount - accepted;
    }
    /**
     * Removes up to the stored amount after the multiplier and returns it divided back into the
     * caller's units; with PowerMultiplier.ONE, asking for 50 with 30 stored returns 30.
     */
    @Override public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        if (!Double.isFinite(amount) || amount <= 0) return 0;
        double extracted = Math.min(stored, multiplier.multiply(amount));
        if (mode == Actionable.MODULATE && extracted > 0) { stored -= extracted; setChanged(); }
        return multiplier.divide(extracted);
    }

    /**
     * Refreshes the display fields and sends a block update only when status, kind, Tesla mode or
     * either tank differs from the last sent values.
     */
    private void syncDisplay() {
        displayKind = kind().ordinal();
        displayTeslaExtreme = teslaScreenExtreme();
        if (lastStatus != status || lastKind != displayKind
                || lastTeslaExtreme != displayTeslaExtreme
                || !FluidStack.matches(lastInput, inputFluid)
                || !FluidStack.matches(lastOutput, outputFluid)) {
            lastStatus = status;
            lastKind = displayKind;
            lastTeslaExtreme = displayTeslaExtreme;
            lastInput = inputFluid.copy();
            lastOutput = outputFluid.copy();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * While running, the screen shows the job's own mode; otherwise it shows the mode the matrix
     * selects.
     */
    private boolean teslaScreenExtreme() {
        return kind().isTesla()
                && (status == RUNNING
                ? runningTeslaExtreme : teslaExtremeMode());
    }
    /**
     * The client receives only the display fields and both tanks; items and job state go through
     * the menu.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        var tag = new CompoundTag();
        tag.putInt("DisplayKind", displayKind);
        tag.putInt("Status", status);
        tag.putBoolean("TeslaExtreme", teslaScreenExtreme());
        tag.put("InputFluid", inputFluid.saveOptional(lookup));
        tag.put("OutputFluid", outputFluid.saveOptional(lookup));
        return tag;
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public void onDataPacket(Connection connection,
                                       ClientboundBlockEntityDataPacket packet, HolderLookup.Provider lookup) {
        handleUpdateTag(packet.getTag(), lookup);
    }
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookup) {
        displayKind = tag.getInt("DisplayKind");
        status = tag.getInt("Status");
        displayTeslaExtreme = tag.getBoolean("TeslaExtreme");
        inputFluid = FluidStack.parseOptional(lookup, tag.getCompound("InputFluid"));
        outputFluid = FluidStack.parseOptional(lookup, tag.getCompound("OutputFluid"));
    }

    /**
     * The count is stored apart from a one-item stack because counts here go past normal stack
     * sizes; empty stacks save an empty tag.
     */
    public static CompoundTag saveStack(ItemStack stack, HolderLookup.Provider lookup) {
        var tag = new CompoundTag();
        if (!stack.isEmpty()) {
            tag.put("Stack", stack.copyWithCount(1).save(lookup));
            tag.putInt("Count", stack.getCount());
        }
        return tag;
    }

    /**
     * A missing or empty tag loads as an empty stack, and negative counts are clamped to 0.
     */
    public static ItemStack loadStack(CompoundTag tag, HolderLookup.Provider lookup) {
        var stack = ItemStack.parseOptional(lookup, tag.getCompound("Stack"));
        return stack.copyWithCount(Math.max(0, tag.getInt("Count")));
    }

    /**
     * Items are saved in the custom count format. Fusion data is saved for fusion kinds or while
     * materials remain, catalyzer settings only for catalyzer kinds, and the job either as a fresh
     * tag or as the raw unresolved tag.
     */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        var list = new ListTag();
        for (var stack : items) list.add(saveStack(stack, lookup));
        tag.put("AdaptiveItems", list);
        if (kind().isFusion() || fusion.hasMaterials()) {
            tag.put("AdaptiveFusion", fusion.save(lookup));
        }
        tag.put("InputFluid", inputFluid.saveOptional(lookup));
        tag.put("OutputFluid", outputFluid.saveOptional(lookup));
        tag.put("ResearchDecode", research().save(lookup));
        if (kind().isCatalyzer()) {
            tag.putBoolean("CatalyzerDust", catalyzerDust);
            tag.putBoolean("CatalyzerDirect", catalyzerDirect);
            tag.putBoolean("CatalyzerReplacing", catalyzerReplacing);
            tag.put("CatalyzerSelection", catalyzerSelection.saveOptional(lookup));
        }
        tag.putBoolean("AutoExport", autoExport);
        tag.putBoolean("TeslaAutoPull", autoPullTeslaDust);
        tag.putInt("OutputSides", outputSides);
        tag.putDouble("StoredAE", stored);
        if (work != null) tag.put("AdaptiveWork", work.save(lookup));
        else if (unresolvedWork != null) tag.put("AdaptiveWork", unresolvedWork.copy());
        multiplication.save(tag, lookup);
        mainNode.saveToNBT(tag);
    }

    /**
     * Items are reset to a fresh list and filled up to SIZE. The buffer is reset when it is
     * negative or not finite. A job that fails to rebuild is kept as a raw tag and logged.
     * Research is loaded after the items because it binds to the machine slot.
     */
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        var list = tag.getList("AdaptiveItems", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(SIZE, list.size()); i++) items.set(i, loadStack(list.getCompound(i), lookup));
        fusion.load(tag.getCompound("AdaptiveFusion"), lookup);
        inputFluid = FluidStack.parseOptional(lookup, tag.getCompound("InputFluid"));
        outputFluid = FluidStack.parseOptional(lookup, tag.getCompound("OutputFluid"));
        autoExport = tag.getBoolean("AutoExport");
        autoPullTeslaDust = tag.getBoolean("TeslaAutoPull");
        outputSides = tag.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES;
        stored = tag.getDouble("StoredAE");
        if (!Double.isFinite(stored) || stored < 0) stored = 0;
        catalyzerDust = tag.getBoolean("CatalyzerDust");
        catalyzerDirect = tag.getBoolean("CatalyzerDirect");
        catalyzerReplacing = tag.getBoolean("CatalyzerReplacing");
        catalyzerSelection = ItemStack.parseOptional(
                lookup, tag.getCompound("CatalyzerSelection"));
        work = null;
        unresolvedWork = null;
        if (tag.contains("AdaptiveWork")) {
            try {
                work = this.new Work(tag.getCompound("AdaptiveWork"), lookup);
            } catch (RuntimeException exception) {
                unresolvedWork = tag.getCompound("AdaptiveWork").copy();
                NativeRecipes.report("saved work", exception);
            }
        }
        research.load(tag.getCompound("ResearchDecode"), getItem(MACHINE), lookup);
        multiplication.load(tag, lookup);
        mainNode.loadFromNBT(tag);
        displayKind = kind().ordinal();
    }

    /**
     * Holds one job: progress ticks and duration, energy paid against total, reserved inputs and
     * fluid, products and output fluid, quota, and lightning owed, paid and still to deliver.
     * Flags choose the Tesla, catalyzer or direct-power handling.
     */
    private final class Work {
        ResourceLocation timeRecipe;
        int ticks;
        int duration;
        double paid;
        double total;
        /**
         * Captured when the job is built, so fits() keeps using the boost state from the job's
         * start even if the upgrade changes.
         */
        boolean boosted = MultiplicationUpgrade.active(AdaptiveCompactFactoryBlockEntity.this);
        boolean tesla;
        boolean teslaExtreme;
        boolean catalyzer;
        boolean catalyzerProduced;
        boolean directNetworkPower;
        ItemStack catalyzerCatalyst = ItemStack.EMPTY;
        FluidStack catalyzerFluid = FluidStack.EMPTY;
        double catalyzerRate;
        long dataFlow;
        String quotaKey = "";
        int quotaCopies;
        final List<ItemStack> reserved = new ArrayList<>();
        List<ItemStack> products = new ArrayList<>();
        FluidStack reservedFluid = FluidStack.EMPTY;
        FluidStack fluid = FluidStack.EMPTY;
        Map<AEKey, Long> lightning = new LinkedHashMap<>();
        Map<AEKey, Long> lightningPaid = new LinkedHashMap<>();
        Map<AEKey, Long> lightningOutput = new LinkedHashMap<>();

        Work() {
        }

        /**
         * Rebuilds a job from its tag; any exception here makes loadAdditional keep the raw tag
         * instead.
         */
        Work(CompoundTag tag, HolderLookup.Provider lookup) {
            ticks = tag.getInt("Ticks");
            // Duration is forced to at least 1 because the energy targets divide by it.
            duration = Math.max(1, tag.getInt("Duration"));
            paid = tag.getDouble("Paid");
            total = tag.getDouble("Total");
            boosted = tag.getBoolean("Boosted");
            tesla = tag.getBoolean("Tesla");
            teslaExtreme = tag.getBoolean("TeslaExtreme");
            catalyzer = tag.getBoolean("Catalyzer");
            if (catalyzer) {
                catalyzerProduced = tag.getBoolean("CatalyzerProduced");
                catalyzerCatalyst = loadStack(
                        tag.getCompound("CatalyzerCatalyst"), lookup);
                catalyzerFluid = FluidStack.parseOptional(
                        lookup, tag.getCompound("CatalyzerFluid"));
                catalyzerRate = tag.getDouble("CatalyzerRate");
            }
            quotaKey = tag.getString("QuotaKey");
            quotaCopies = Math.max(0, tag.getInt("QuotaCopies"));
            dataFlow = Math.max(0, tag.getLong("DataFlow"));
            // Data-flow jobs get a fixed time recipe, since the recipe id is not saved for them.
            if (dataFlow > 0) {
                timeRecipe = FakeDataFlow.RECIPE;
            }
            for (var entry : tag.getList("Reserved", Tag.TAG_COMPOUND)) {
                reserved.add(loadStack((CompoundTag) entry, lookup));
            }
            for (var entry : tag.getList("Products", Tag.TAG_COMPOUND)) {
                products.add(loadStack((CompoundTag) entry, lookup));
            }
            directNetworkPower = tag.getBoolean("DirectNetworkPower");
            // Direct-power jobs restore their saved recipe id. Tags from REAL machines with no
            // DirectNetworkPower entry infer it from products, reserved inputs, total and boost,
            // and mark the job direct only when a recipe is found.
            if (directNetworkPower) {
                timeRecipe = ResourceLocation.tryParse(tag.getString("DirectPowerRecipe"));
            } else if (!tag.contains("DirectNetworkPower")
                    && kind() == AdaptiveKind.REAL) {
                timeRecipe = FakeRecipes.legacyNetworkPowerRecipe(
                        products, reserved, total, boosted);
                directNetworkPower = timeRecipe != null;
            }
            reservedFluid = FluidStack.parseOptional(lookup, tag.getCompound("ReservedFluid"));
            fluid = FluidStack.parseOptional(lookup, tag.getCompound("Fluid"));
            lightning = FactoryAmounts.load(tag.getList("Lightning", Tag.TAG_COMPOUND), lookup);
            lightningPaid = FactoryAmounts.load(tag.getList("LightningPaid", Tag.TAG_COMPOUND), lookup);
            lightningOutput = FactoryAmounts.load(tag.getList("LightningOutput", Tag.TAG_COMPOUND), lookup);
            // A lightning map that fails to load makes the whole job fail on purpose, so the raw
            // tag is kept rather than losing the amounts owed.
            if (lightning == null || lightningPaid == null || lightningOutput == null) {
                throw new IllegalStateException(
                        "Missing native lightning key for saved adaptive work");
            }
            // The loaded maps are copied into LinkedHashMaps so the iterators can remove and
            // update entries while keeping their order.
            lightning = new LinkedHashMap<>(lightning);
            lightningPaid = new LinkedHashMap<>(lightningPaid);
            lightningOutput = new LinkedHashMap<>(lightningOutput);
        }

        /**
         * Writes the fields the constructor reads. The recipe id is written only for direct-power
         * jobs, catalyzer fields only for catalyzer jobs, and data flow only when it is positive.
         */
        CompoundTag save(HolderLookup.Provider lookup) {
            var tag = new CompoundTag();
            tag.putInt("Ticks", ticks);
            tag.putInt("Duration", duration);
            tag.putDouble("Paid", paid);
            tag.putDouble("Total", total);
            tag.putBoolean("Boosted", boosted);
            tag.putBoolean("Tesla", tesla);
            tag.putBoolean("TeslaExtreme", teslaExtreme);
            tag.putBoolean("DirectNetworkPower", directNetworkPower);
            // Only direct-power jobs keep their time recipe id here; the constructor rebuilds it
            // for data-flow jobs and leaves it null otherwise.
            if (directNetworkPower && timeRecipe != null) {
                tag.putString("DirectPowerRecipe", timeRecipe.toString());
            }
            if (catalyzer) {
                tag.putBoolean("Catalyzer", true);
                tag.putBoolean("CatalyzerProduced", catalyzerProduced);
                tag.put("CatalyzerCatalyst", saveStack(catalyzerCatalyst, lookup));
                tag.put("CatalyzerFluid", catalyzerFluid.saveOptional(lookup));
                tag.putDouble("CatalyzerRate", catalyzerRate);
            }
            tag.putString("QuotaKey", quotaKey);
            tag.putInt("QuotaCopies", quotaCopies);
            if (dataFlow > 0) tag.putLong("DataFlow", dataFlow);
            var r = new ListTag();
            for (var stack : reserved) r.add(saveStack(stack, lookup));
            tag.put("Reserved", r);
            var p = new ListTag();
            for (var stack : products) p.add(saveStack(stack, lookup));
            tag.put("Products", p);
            tag.put("ReservedFluid", reservedFluid.saveOptional(lookup));
            tag.put("Fluid", fluid.saveOptional(lookup));
            tag.put("Lightning", FactoryAmounts.save(lightning, lookup));
            tag.put("LightningPaid", FactoryAmounts.save(lightningPaid, lookup));
            tag.put("LightningOutput", FactoryAmounts.save(lightningOutput, lookup));
            return tag;
        }
    }
}
