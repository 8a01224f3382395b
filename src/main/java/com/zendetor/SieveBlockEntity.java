/*
 * Runs an item-processing machine on an AE2 grid: the base class is the sieve, and the permitted
 * HammerBlockEntity subclass reuses it with the hammer flag set. The machine keeps its own AE
 * energy buffer and turns stacks in its input slots into outputs. Each server tick charges the
 * buffer from the grid, can refill the inputs from network storage with a chosen material, and
 * flushes queued outputs into the ME network or its own output slots. New work advances only while
 * the output queue is empty, through a work step that gets this block entity as its host (input,
 * powered, dirty, complete). Inventory, settings, energy, queued outputs and grid node state
 * persist to NBT, while only the mesh is synced to clients.
 */
package com.zendetor;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.config.PowerUnit;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.automation.BulkItemExport;
import com.zendetor.dissolution.DissolutionCharging;
import com.zendetor.dissolution.DissolutionEnergyStorage;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.grower.TimeCrystalGrowerItems;
import com.zendetor.hammer.HammerRecipes;
import com.zendetor.processing.MachineTime;
import com.zendetor.sieve.SieveCompaction;
import com.zendetor.sieve.SieveRecipes;
import com.zendetor.sieve.SieveWork;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Slot layout: 0–8 are inputs, 9–24 are outputs, 25 holds the mesh or hammer tool, and 26–29 hold
 * speed cards, for 30 slots in all.
 */
public sealed class SieveBlockEntity extends BaseContainerBlockEntity
        implements IGridConnectedBlockEntity, IAEPowerStorage, WorldlyContainer, MachineTime.Target, SieveWork.Host
        permits HammerBlockEntity {
    public static final String ID = "ae_sieve";
    public static final int INPUTS = 9;
    public static final int OUTPUT = 9;
    public static final int TOOL = 25;
    public static final int UPGRADE = 26;
    public static final int SIZE = UPGRADE + 4;
    public static final int CAPACITY = 256_000;
    /**
     * Delay in game ticks before emptied inputs are refilled from the network.
     */
    private static final int EMPTY_PULL_INTERVAL = 40;
    /**
     * Delay in game ticks before a blocked output queue is flushed again.
     */
    private static final int BLOCKED_OUTPUT_INTERVAL = 20;
    /**
     * Forge-energy cost of one operation, converted to AE units in process.
     */
    public static final int FEE_FE = 1_000;

    /**
     * Slot indices 0–24 (inputs and outputs) exposed to sided automation; the tool and card slots
     * are left out.
     */
    private static final int[] AUTOMATION_SLOTS = IntStream.range(0, TOOL).toArray();

    private final MachineTime.State machineTime = new MachineTime.State();
    private final DissolutionEnergyStorage energy = new DissolutionEnergyStorage(this::setChanged, CAPACITY);
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    private final IManagedGridNode mainNode;
    private final boolean hammer;
    private final IActionSource source = IActionSource.ofMachine(this);
    private final SieveWork work;
    /**
     * Partial stacks held back by compaction until enough accumulate; they are merged into pending
     * whenever compaction is turned off or not in effect.
     */
    private final Map<AEItemKey, Long> compactionRemainders = new LinkedHashMap<>();
    /**
     * Finished outputs not yet placed in slots or the network. New work does not start while this
     * map holds anything, which is how a full output backs up the machine.
     */
    private final Map<AEItemKey, Long> pending = new LinkedHashMap<>();
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Material the machine refills its inputs with from ME storage; empty means passive pulling is
     * off.
     */
    private ItemStack passiveChoice = ItemStack.EMPTY;
    private ItemStack visualMesh = ItemStack.EMPTY;
    private boolean autoExport;
    private boolean direct;
    private boolean compact;
    /**
     * Set when a new choice is selected, so the next tick pulls at once instead of waiting out the
     * empty-input delay.
     */
    private boolean pullOnSelection;
    /**
     * Long.MIN_VALUE means no refill is scheduled; any other value is the game time of the next
     * pull attempt.
     */
    private long nextEmptyPullAt = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE lets flushing happen at once; otherwise it holds the game time of the next
     * retry.
     */
    private long nextOutputAttemptAt = Long.MIN_VALUE;
    private int outputSides;

    public SieveBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.AE_SIEVE.get(), ModBlocks.AE_SIEVE.get(), pos, state, false);
    }

    /**
     * The sieve variant creates a SieveWork here; the hammer variant gets none. The grid node
     * needs a channel, draws no idle power, connects on every side and offers this block as power
     * storage.
     */
    protected SieveBlockEntity(BlockEntityType<?> type, Block visual, BlockPos pos, BlockState state, boolean hammer) {
        super(type, pos, state);
        this.hammer = hammer;
        this.work = hammer ? null : new SieveWork();
        this.mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
                .setInWorldNode(true)
                .setFlags(GridFlags.REQUIRE_CHANNEL)
                .setTagName("MainNode")
                .setIdlePowerUsage(0)
                .setExposedOnSides(EnumSet.allOf(Direction.class))
                .setVisualRepresentation(visual)
                .addService(IAEPowerStorage.class, this);
    }

    public static String id(boolean hammer) {
        return hammer ? "ae_hammer" : ID;
    }

    protected int workProgress() {
        return work.progress();
    }

    protected int workDuration() {
        return work.duration();
    }

    protected CompoundTag saveWork(HolderLookup.Provider registries) {
        return work.save(registries);
    }

    protected void loadWork(CompoundTag tag, HolderLookup.Provider registries) {
        work.load(tag, registries);
    }

    public List<ItemStack> availableChoices() {
        return SieveRecipes.get(level).choices();
    }

    protected boolean acceptsMaterial(ItemStack candidate) {
        return SieveRecipes.get(level).accepts(candidate);
    }

    protected boolean acceptsTool(ItemStack candidate) {
        return validTool(hammer, candidate);
    }

    public static boolean validTool(boolean hammer, ItemStack candidate) {
        return hammer ? HammerRecipes.tool(candidate) != null : SieveRecipes.isMesh(candidate);
    }

    @Override
    public MachineTime.State machineTime() {
        return machineTime;
    }

    @Override
    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    public void saveChanges() {
        setChanged();
    }

    @Override
    public void setOwner(Player owner) {
        mainNode.setOwningPlayer(owner);
    }

    public IEnergyStorage getForgeEnergyStorage() {
        return forgeEnergy;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.ae2mm." + id(hammer));
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new SieveMenu(containerId, inventory, this, hammer);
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
    protected void setItems(NonNullList<ItemStack> stacks) {
        items = stacks;
    }

    /**
     * Synced menu values: 0 auto-export, 1 output side mask, 2 work progress, 3 work duration, 4
     * direct-to-network, 5 whether a choice is set, 6 compaction. Only 0, 1, 4 and 6 can be
     * written.
     */
    private final ContainerData settings = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> autoExport ? 1 : 0;
                case 1 -> outputSides;
                case 2 -> workProgress();
                case 3 -> workDuration();
                case 4 -> direct ? 1 : 0;
                case 5 -> passiveChoice.isEmpty() ? 0 : 1;
                case 6 -> hammer || !compact ? 0 : 1;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) autoExport = value != 0;
            else if (index == 1) outputSides = value & InfusionOutputSide.ALL_SIDES;
            else if (index == 4) direct = value != 0;
            else if (index == 6 && !hammer) {
                compact = value != 0;
                // Turning compaction off releases the held remainders into the pending queue, so
                // no items stay stuck in partial form.
                if (!compact) {
                    compactionRemainders.forEach((item, count) -> pending.merge(item, count, Long::sum));
                    compactionRemainders.clear();
                }
            } else return;
            setChanged();
        }

        @Override
        public int getCount() {
            return 7;
        }
    };

    public ContainerData settings() {
        return settings;
    }

    public ItemStack passiveChoice() {
        return passiveChoice.copy();
    }

    /**
     * Choosing the item that is already selected clears the choice, so the same call toggles. A
     * new choice is stored as a single copy, and the refill delay is reset so the next tick pulls.
     */
    public boolean select(ItemStack candidate) {
        if (!acceptsMaterial(candidate)) return false;
        passiveChoice = ItemStack.isSameItemSameComponents(passiveChoice, candidate) ? ItemStack.EMPTY
                : candidate.copyWithCount(1);
        pullOnSelection = !passiveChoice.isEmpty();
        nextEmptyPullAt = Long.MIN_VALUE;
        setChanged();
        return true;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == TOOL) return acceptsTool(stack);
        // Slots 26–29 accept only items with a nonzero speed step; every other slot outside 0–8
        // rejects placement.
        if (slot >= UPGRADE && slot < SIZE) return TimeCrystalGrowerItems.speedSteps(stack) > 0;
        return slot >= 0 && slot < INPUTS && acceptsMaterial(stack);
    }

    /**
     * Static form of canPlaceItem for callers without a block entity, such as menu slots, using
     * the hammer or sieve recipes chosen by the flag.
     */
    public static boolean validItem(Level level, int slot, ItemStack stack, boolean hammer) {
        if (slot == TOOL) return validTool(hammer, stack);
        if (slot >= UPGRADE && slot < SIZE) return TimeCrystalGrowerItems.speedSteps(stack) > 0;
        return slot >= 0 && slot < INPUTS && (hammer ? HammerRecipes.get(level).accepts(stack)
                : SieveRecipes.get(level).accepts(stack));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The tool and card slots (25 and up) hold one item each, so larger stacks are cut to a
        // count of 1 here.
        super.setItem(slot, slot >= TOOL && !stack.isEmpty() ? stack.copyWithCount(1) : stack);
        if (slot == TOOL) meshChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        var stack = super.removeItem(slot, count);
        // Every removal path that empties the tool slot calls meshChanged so the client's rendered
        // mesh stays current.
        if (slot == TOOL && !stack.isEmpty()) meshChanged();
        return stack;
    }

    @Override
    public void clearContent() {
        boolean hadMesh = !getItem(TOOL).isEmpty();
        super.clearContent();
        if (hadMesh) meshChanged();
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        var stack = super.removeItemNoUpdate(slot);
        if (slot == TOOL && !stack.isEmpty()) meshChanged();
        return stack;
    }

    private void meshChanged() {
        // Sends the sieve's current mesh to clients for rendering.
        if (!hammer && level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public ItemStack visualMesh() {
        return visualMesh;
    }

    /**
     * Fills empty card slots in order with single copies and returns how many went in, without
     * shrinking the given stack. For example, a stack of 3 cards with two empty card slots
     * installs 2 and returns 2. Items with no speed step install nothing.
     */
    public int installCards(ItemStack cards) {
        if (TimeCrystalGrowerItems.speedSteps(cards) == 0) return 0;
        int moved = 0;
        for (int slot = UPGRADE; slot < SIZE && moved < cards.getCount(); slot++) {
            if (!getItem(slot).isEmpty()) continue;
            setItem(slot, cards.copyWithCount(1));
            moved++;
        }
        return moved;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // A copy is returned so callers cannot change the shared array.
        return AUTOMATION_SLOTS.clone();
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Automation may insert only into inputs, and only stacks no larger than their own
        // maximum.
        return slot >= 0 && slot < INPUTS && stack.getCount() <= stack.getMaxStackSize() && canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Only the output slots 9–24 can be taken from through a face.
        return slot >= OUTPUT && slot < TOOL;
    }

    /**
     * Builds a fresh handler over slots 0–24 on each call; the side is ignored. Out-of-range slots
     * throw through Objects.checkIndex.
     */
    public IItemHandler getAutomationInventory(Direction side) {
        return new IItemHandler() {
            @Override
            public int getSlots() {
                return TOOL;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                // A copy is returned, so callers cannot change the slot contents through it.
                return getItem(Objects.checkIndex(slot, TOOL)).copy();
            }

            @Override
            public int getSlotLimit(int slot) {
                Objects.checkIndex(slot, TOOL);
                return 64;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return Objects.checkIndex(slot, TOOL) < INPUTS && canPlaceItem(slot, stack);
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                if (!isItemValid(slot, stack)) return stack;
                var present = getItem(slot);
                if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, stack)) return stack;
                // Fills up to the smaller of 64 and the item's max stack. For example, with 60
                // matching items present and 10 offered, 4 are accepted and 6 are returned.
                int accepted = Math.min(stack.getCount(), Math.min(64, stack.getMaxStackSize()) - present.getCount());
                if (accepted <= 0) return stack;
                if (!simulate) setItem(slot, stack.copyWithCount(present.getCount() + accepted));
                return stack.copyWithCount(stack.getCount() - accepted);
            }

            @Override
            public ItemStack extractItem(int slot, int count, boolean simulate) {
                // Slots below 9 are inputs and cannot be extracted; a count of zero or less yields
                // nothing.
                if (Objects.checkIndex(slot, TOOL) < OUTPUT || count <= 0) return ItemStack.EMPTY;
                var present = getItem(slot);
                // Grants at most one max stack and no more than is present; a simulated extract
                // returns a copy and leaves the slot untouched.
                int granted = Math.min(count, Math.min(present.getMaxStackSize(), present.getCount()));
                return simulate ? present.copyWithCount(granted) : removeItem(slot, granted);
            }
        };
    }

    public void serverTick() {
        // Skips the tick when MachineTime.enter refuses it, on the client, or after removal.
        if (!MachineTime.enter(this) || !(level instanceof ServerLevel serverLevel) || isRemoved()) return;
        boolean online = mainNode.isActive();
        IGrid grid = online ? mainNode.getGrid() : null;
        MEStorage storage = grid == null ? null : grid.getStorageService().getInventory();
        // Charges only while below capacity, drawing from the grid's energy through the factory
        // source.
        if (grid != null && getAECurrentPower() < CAPACITY)
            DissolutionCharging.charge(energy, FactoryEnergy.source(grid, source));
        long gameTime = serverLevel.getGameTime();
        // Refill and flush come before the work step, so freshly pulled inputs and freed output
        // room count in this tick.
        tickPassivePull(storage, gameTime);
        flushIfDue(storage, gameTime);
        // Continue running work, or start it when a valid tool and material are both present.
        var mesh = getItem(TOOL);
        // Running work continues even if the tool or inputs have since gone; new work starts only
        // with a valid tool and at least one input. Both need an active node and an empty pending
        // queue.
        if (online && pending.isEmpty() && (workDuration() > 0
                || acceptsTool(mesh) && hasMaterials())) {
            // Count installed speed and overclock cards.
            int fast = 0;
            int overclock = 0;
            for (int slot = UPGRADE; slot < SIZE; slot++) {
                // Cards with step 1 count as speed and step 2 as overclock; any other step adds
                // nothing.
                int step = TimeCrystalGrowerItems.speedSteps(getItem(slot));
                if (step == 1) fast++;
                else if (step == 2) overclock++;
            }
            // When process reports true, outputs are flushed again right away and the inputs are
            // topped up, so the next cycle need not wait for the refill delay.
            if (process(serverLevel, mesh, fast, overclock)) {
                flushIfDue(storage, gameTime);
                if (storage != null && !passiveChoice.isEmpty())
                    attemptPassivePull(storage, gameTime);
            }
        }
        // Pushing to neighbours runs every fourth tick, and only with auto-export on and at least
        // one side selected.
        if (autoExport && outputSides != 0 && gameTime % 4 == 0) pushAdjacent();
    }

    /**
     * One tick of this variant's work. The base block entity is the sieve:
     * the mesh sets the parallel count, and its enchantments adjust duration and fortune.
     */
    protected boolean process(ServerLevel level, ItemStack mesh, int cardSpeed, int cardOverclock) {
        // A mesh with no parallel value is passed as empty. Efficiency shortens the duration,
        // fortune is passed through, and the energy per operation is FEE_FE converted to AE.
        int baseMesh = SieveRecipes.meshParallel(mesh);
        return work.tick(this, INPUTS, SieveRecipes.get(level),
                baseMesh > 0 ? mesh : ItemStack.EMPTY,
                SieveWork.parallel(cardSpeed, cardOverclock, baseMesh),
                SieveWork.duration(cardSpeed, cardOverclock, enchant(mesh, Enchantments.EFFICIENCY)),
                enchant(mesh, Enchantments.FORTUNE),
                PowerUnit.FE.convertTo(PowerUnit.AE, FEE_FE),
                () -> lootContext(level), level.getRandom());
    }

    /**
     * An empty loot context for the given level.
     */
    protected static LootContext lootContext(ServerLevel level) {
        // No loot parameters and zero luck.
        return new LootContext.Builder(new LootParams(level, Map.of(), Map.of(), 0.0f))
                .create(Optional.empty());
    }

    /**
     * Returns 0 when the enchantment registry or the given enchantment cannot be found.
     */
    protected int enchant(ItemStack tool, ResourceKey<Enchantment> key) {
        return level.registryAccess().lookup(Registries.ENCHANTMENT)
                .flatMap(registry -> registry.get(key))
                .map(holder -> tool.getEnchantmentLevel(holder))
                .orElse(0);
    }

    private boolean hasMaterials() {
        for (int slot = 0; slot < INPUTS; slot++) if (!getItem(slot).isEmpty()) return true;
        return false;
    }

    /**
     * Drives refills while a choice is set. A pending selection pulls at once. Otherwise, when the
     * inputs are empty, the first tick arms a 40-tick timer and the pull runs once it expires. For
     * example, inputs emptied at tick 1000 are refilled at tick 1040 or later, while storage is
     * reachable.
     */
    private void tickPassivePull(MEStorage storage, long gameTime) {
        if (passiveChoice.isEmpty()) return;
        if (pullOnSelection && storage != null) {
            pullOnSelection = false;
            attemptPassivePull(storage, gameTime);
            setChanged();
            return;
        }
        if (hasMaterials()) {
            // Any input present cancels a scheduled refill, so the timer restarts from the next
            // time all inputs run dry.
            nextEmptyPullAt = Long.MIN_VALUE;
        } else if (nextEmptyPullAt == Long.MIN_VALUE) {
            // Wait a while before refilling emptied inputs.
            nextEmptyPullAt = gameTime + EMPTY_PULL_INTERVAL;
        } else if (storage != null && gameTime >= nextEmptyPullAt) {
            attemptPassivePull(storage, gameTime);
        }
    }

    private void attemptPassivePull(MEStorage storage, long gameTime) {
        pullMaterials(storage);
        // If the pull brought nothing, the next try is another 40 ticks away; otherwise the timer
        // is cleared.
        nextEmptyPullAt = hasMaterials() ? Long.MIN_VALUE : gameTime + EMPTY_PULL_INTERVAL;
    }

    /**
     * First sends each non-matching input stack back into ME storage and counts the room left for
     * the chosen item. If any foreign stack cannot be fully stored, nothing is extracted. For
     * example, with a max of 64, one slot holding 20 of the choice and eight empty slots give 44 +
     * 8 × 64 = 556 room.
     */
    private void pullMaterials(MEStorage storage) {
        if (!acceptsMaterial(passiveChoice)) return;
        int maxStack = Math.min(64, passiveChoice.getMaxStackSize());
        int roomForChoice = 0;
        boolean incompatible = false;
        for (int slot = 0; slot < INPUTS; slot++) {
            var present = getItem(slot);
            if (present.isEmpty() || ItemStack.isSameItemSameComponents(present, passiveChoice)) {
                roomForChoice += Math.max(0, maxStack - present.getCount());
                continue;
            }
            // Insert results are clamped to the slot count, so a bad return cannot remove more
            // than the slot holds.
            int stored = Math.clamp(storage.insert(AEItemKey.of(present), present.getCount(),
                    Actionable.MODULATE, source), 0, present.getCount());
            if (stored > 0) removeItem(slot, stored);
            if (getItem(slot).isEmpty()) roomForChoice += maxStack;
            else incompatible = true;
        }
        if (roomForChoice == 0 || incompatible) return;
        // Extracts everything in one call, then spreads it over the input slots in index order,
        // each filled up to the max stack.
        int extracted = Math.clamp(storage.extract(AEItemKey.of(passiveChoice), roomForChoice,
                Actionable.MODULATE, source), 0, roomForChoice);
        for (int slot = 0; slot < INPUTS && extracted > 0; slot++) {
            int current = getItem(slot).getCount();
            int moved = Math.min(extracted, Math.max(0, maxStack - current));
            if (moved == 0) continue;
            setItem(slot, passiveChoice.copyWithCount(current + moved));
            extracted -= moved;
        }
    }

    @Override
    public ItemStack input(int slot) {
        return getItem(slot);
    }

    /**
     * Rejects NaN, infinite, zero and negative amounts before comparing with the stored power.
     */
    @Override
    public boolean powered(double energyAmount) {
        return Double.isFinite(energyAmount) && energyAmount > 0
                && getAECurrentPower() >= energyAmount;
    }

    @Override
    public void dirty() {
        setChanged();
    }

    /**
     * Pays the energy, then removes copies of the matching input across the slots in index order.
     * The outputs go either through compaction on the sieve with compaction on, or straight into
     * pending, summing counts per item.
     */
    @Override
    public void complete(ItemStack input, int copies, double energyAmount, Map<AEItemKey, Long> output) {
        extractAEPower(energyAmount, Actionable.MODULATE, PowerMultiplier.ONE);
        for (int slot = 0; slot < INPUTS && copies > 0; slot++) {
            if (!ItemStack.isSameItemSameComponents(input, getItem(slot))) continue;
            int taken = Math.min(copies, getItem(slot).getCount());
            removeItem(slot, taken);
            copies -= taken;
        }
        if (!hammer && compact) SieveCompaction.pack(level, output, compactionRemainders, pending);
        else output.forEach((item, count) -> pending.merge(item, count, Long::sum));
        setChanged();
    }

    private void flushIfDue(MEStorage storage, long gameTime) {
        if (pending.isEmpty() || gameTime < nextOutputAttemptAt) return;
        flush(storage);
        // Failed flushes are retried every 20 ticks; once the queue is empty the next flush may
        // happen at once.
        nextOutputAttemptAt = pending.isEmpty() ? Long.MIN_VALUE : gameTime + BLOCKED_OUTPUT_INTERVAL;
    }

    /**
     * For each queued item, direct mode first inserts into ME storage. Whatever is left goes into
     * output slots in two passes: first topping up matching stacks, then filling empty slots. For
     * example, 100 cobblestone with 50 already in slot 9 moves 14 there, then 64 and 22 into the
     * next empty slots. Anything that still does not fit stays queued.
     */
    private void flush(MEStorage storage) {
        Iterator<Map.Entry<AEItemKey, Long>> entries = pending.entrySet().iterator();
        while (entries.hasNext()) {
            var entry = entries.next();
            var item = entry.getKey();
            long before = entry.getValue();
            long remaining = before;
            if (direct && storage != null) {
                remaining -= Math.clamp(storage.insert(item, remaining, Actionable.MODULATE, source),
                        0L, remaining);
            }
            var stack = item.toStack();
            int maxStack = Math.min(64, stack.getMaxStackSize());
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = OUTPUT; slot < TOOL && remaining > 0; slot++) {
                    var present = getItem(slot);
                    // Pass 0 skips empty slots, since an empty stack never matches; pass 1 uses
                    // only empty ones.
                    if (pass == 0 ? !ItemStack.isSameItemSameComponents(present, stack) : !present.isEmpty()) continue;
                    int moved = (int) Math.min(remaining, maxStack - present.getCount());
                    if (moved <= 0) continue;
                    setItem(slot, stack.copyWithCount(present.getCount() + moved));
                    remaining -= moved;
                }
            }
            if (remaining == 0) entries.remove();
            else entry.setValue(remaining);
            // Only entries whose count changed mark the block dirty.
            if (remaining != before) setChanged();
        }
    }

    private void pushAdjacent() {
        boolean hasOutput = false;
        for (int slot = OUTPUT; slot < TOOL && !hasOutput; slot++) hasOutput = !getItem(slot).isEmpty();
        if (!hasOutput) return;
        // Each enabled output side is mapped to a world direction from the block's facing.
        // Unloaded neighbours and neighbours with no item handler on the facing side are skipped.
        for (var side : InfusionOutputSide.values()) {
            if ((side.mask() & outputSides) == 0) continue;
            var direction = side.worldDirection(getBlockState().getValue(SieveBlock.FACING));
            var neighbour = worldPosition.relative(direction);
            if (!level.hasChunkAt(neighbour)) continue;
            var handler = level.getCapability(Capabilities.ItemHandler.BLOCK, neighbour, direction.getOpposite());
            if (handler == null) continue;
            for (int slot = OUTPUT; slot < TOOL; slot++) {
                var present = getItem(slot);
                if (present.isEmpty()) continue;
                // The moved count is what BulkItemExport did not hand back; only that much is
                // removed from the slot.
                int moved = present.getCount() - BulkItemExport.insert(handler, present).getCount();
                if (moved > 0) removeItem(slot, moved);
            }
        }
    }

    /**
     * Releases the compaction remainders into pending, then drops every queued item at the block
     * position in stacks of at most the max size, and empties the queue. For example, 150 of a
     * 64-stack item drops as 64, 64 and 22.
     */
    public void dropPending() {
        compactionRemainders.forEach((item, count) -> pending.merge(item, count, Long::sum));
        compactionRemainders.clear();
        pending.forEach((item, total) -> {
            var stack = item.toStack();
            long remaining = total;
            while (remaining > 0) {
                int dropped = (int) Math.min(remaining, stack.getMaxStackSize());
                Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(),
                        worldPosition.getZ(), stack.copyWithCount(dropped));
                remaining -= dropped;
            }
        });
        pending.clear();
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // Node creation waits for the first tick; it is skipped on the client, after removal, or
        // when the node is already ready.
        GridHelper.onFirstTick(this, machine -> {
            if (!machine.isRemoved() && machine.level != null && !machine.level.isClientSide
                    && !machine.mainNode.isReady())
                machine.mainNode.create(machine.level, machine.worldPosition);
        });
    }

    @Override
    public void setRemoved() {
        // The grid node is torn down both on removal and on chunk unload.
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
        // Reports the fixed capacity rather than a value read from the storage object.
        return CAPACITY;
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
     * Only the tool slot is sent to clients; the other contents and settings stay on the server.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        tag.put("Mesh", getItem(TOOL).saveOptional(registries));
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Client side: the received tool becomes the mesh used for rendering, and an absent or empty
     * entry clears it.
     */
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        visualMesh = ItemStack.parseOptional(registries, tag.getCompound("Mesh"));
    }

    @Override
    public void onDataPacket(Connection connection,
                             ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putDouble("StoredAE", getAECurrentPower());
        tag.putBoolean("AutoExport", autoExport);
        tag.putBoolean("Direct", direct);
        tag.putInt("OutputSides", outputSides);
        tag.put("Choice", passiveChoice.saveOptional(registries));
        tag.put("Work", saveWork(registries));
        // The pull flag is written only when set; on load a missing key reads as false.
        if (pullOnSelection) tag.putBoolean("PullOnSelection", true);
        saveOutputs(tag, "Pending", pending, registries);
        if (!hammer) {
            tag.putBoolean("CompactDrops", compact);
            saveOutputs(tag, "CompactionRemainders", compactionRemainders, registries);
        }
        mainNode.saveToNBT(tag);
    }

    /**
     * Writes nothing for an empty map, so loading a missing key yields an empty map.
     */
    private static void saveOutputs(CompoundTag tag, String key, Map<AEItemKey, Long> values, HolderLookup.Provider registries) {
        if (values.isEmpty()) return;
        var list = new ListTag();
        values.forEach((item, count) -> {
            var entry = new CompoundTag();
            entry.put("Item", item.toStack().save(registries));
            entry.putLong("Count", count);
            list.add(entry);
        });
        tag.put(key, list);
    }

    private static void loadOutputs(CompoundTag tag, String key, Map<AEItemKey, Long> target, HolderLookup.Provider registries) {
        // The target map is cleared first, and entries with an unreadable item or a count of zero
        // or less are dropped.
        target.clear();
        for (var value : tag.getList(key, Tag.TAG_COMPOUND)) {
            var entry = (CompoundTag) value;
            var stack = ItemStack.parseOptional(registries, entry.getCompound("Item"));
            long count = entry.getLong("Count");
            if (!stack.isEmpty() && count > 0) target.put(AEItemKey.of(stack), count);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list replaces the old one, so slots missing from the tag end up empty.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        energy.load(tag.getDouble("StoredAE"));
        autoExport = tag.getBoolean("AutoExport");
        direct = tag.getBoolean("Direct");
        outputSides = tag.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES;
        passiveChoice = ItemStack.parseOptional(registries, tag.getCompound("Choice"));
        pullOnSelection = !passiveChoice.isEmpty() && tag.getBoolean("PullOnSelection");
        // Both timers are reset so that refilling and flushing resume on the first tick after
        // loading.
        nextOutputAttemptAt = Long.MIN_VALUE;
        nextEmptyPullAt = Long.MIN_VALUE;
        loadWork(tag.getCompound("Work"), registries);
        loadOutputs(tag, "Pending", pending, registries);
        // Compaction is never on for the hammer, so any saved remainders are moved into pending
        // just below.
        compact = !hammer && tag.getBoolean("CompactDrops");
        loadOutputs(tag, "CompactionRemainders", compactionRemainders, registries);
        if (!compact) {
            compactionRemainders.forEach((item, count) -> pending.merge(item, count, Long::sum));
            compactionRemainders.clear();
        }
        mainNode.loadFromNBT(tag);
    }
}
