/*
 * Runs a networked salvaging table with eighteen slots: 0–11 take inputs and 12–17 hold products,
 * fed by players, automation, the ME network or the owner's inventory. A manual salvage through
 * action() writes each roll into the output slots only when it fits. Passive mode pulls eligible
 * items in, waits a short delay, salvages them and queues products in pending for delivery to ME
 * storage. serverTick drives the cycle in a fixed order: side export every four ticks, charging
 * the internal AE buffer from the grid, flushing pending, then the passive search and delay
 * counters. Each salvaged item costs its recipe fee from the shared energy buffer, and settings,
 * counters and undelivered products persist through NBT.
 */
package com.zendetor;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.IStackWatcher;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.networking.storage.IStorageWatcherNode;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.automation.BulkItemExport;
import com.zendetor.dissolution.DissolutionCharging;
import com.zendetor.dissolution.DissolutionEnergyStorage;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.integration.SalvagingRecipes;
import com.zendetor.processing.MachineTime;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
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
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Acts as its own grid-node host, AE power storage and storage watcher, so the managed node below
 * registers this instance for those services.
 */
public final class SalvagingTableBlockEntity extends BaseContainerBlockEntity
        implements IGridConnectedBlockEntity, IAEPowerStorage, WorldlyContainer, IStorageWatcherNode,
        MachineTime.Target {
    /**
     * Returned to MachineTime; serverTick calls MachineTime.enter(this) before doing anything and
     * skips the tick when it returns false.
     */
    private final MachineTime.State machineTime = new MachineTime.State();

    @Override
    public MachineTime.State machineTime() {
        return machineTime;
    }

    @Override
    public boolean acceptsMachineTime() {
        return false;
    }

    /**
     * Slots 0–11 are inputs and 12–17 are outputs; loops below hard-code 12 and 6 against this
     * total, so changing SIZE alone would shift the split.
     */
    static final int SIZE = 18;
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Bitmask of InfusionOutputSide masks, relative to the block's facing; masked with ALL_SIDES
     * whenever it is set from the menu or loaded.
     */
    private int outputSides;
    private boolean autoExport;
    private boolean allowInput = true;
    /**
     * Holds up to 64000 AE, and calls setChanged whenever the stored amount changes so it is
     * saved.
     */
    private final DissolutionEnergyStorage energy = new DissolutionEnergyStorage(this::setChanged, 64000.0D);
    /**
     * Forge energy view over the same store, so FE and AE inputs fill one shared buffer.
     */
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    /**
     * The node needs a channel, connects on all six faces, draws no idle power and is saved under
     * "MainNode"; it offers this block entity as AE power storage and as a storage watcher.
     */
    private final IManagedGridNode mainNode = GridHelper
            .createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0.0D)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setVisualRepresentation(ModBlocks.AE_SALVAGING_TABLE.get())
            .addService(IAEPowerStorage.class, this)
            .addService(IStorageWatcherNode.class, this);
    /**
     * passive turns on automatic salvage; gems is passed to every eligibility check; backpack lets
     * scanBag pull from the owner; networkDirty asks the next search to rescan ME storage and
     * starts true so the first search scans.
     */
    private boolean passive, gems, backpack, networkDirty = true;
    /**
     * owner is set on placement and gates the backpack option; operator is the player credited for
     * automatic salvages and is only non-null while passive.
     */
    private UUID owner, operator;
    /**
     * untilSearch counts ticks down to the next passive search (reset to 20); delay is -1 when
     * idle, otherwise the ticks left before an automatic salvage.
     */
    private int untilSearch, delay = -1;
    /**
     * Products of automatic salvage that ME storage has not yet accepted; saved as "Returns" so
     * they survive reloads.
     */
    private final List<ItemStack> pending = new ArrayList<>();
    /**
     * Menu sync fields: 0 autoExport, 1 outputSides, 2 passive, 3 gems, 4 backpack, 5 allowInput,
     * booleans as 0 or 1. Only indexes 0 and 1 are writable here; the other flags change through
     * action().
     */
    private final ContainerData settings = new ContainerData() {
        @Override public int get(int id) { return switch (id) {
            case 0 -> autoExport ? 1 : 0; case 1 -> outputSides; case 2 -> passive ? 1 : 0;
            case 3 -> gems ? 1 : 0; case 4 -> backpack ? 1 : 0; case 5 -> allowInput ? 1 : 0; default -> 0;
        }; }
        @Override public void set(int id, int value) {
            if (id == 0) { autoExport = value != 0; }
            else if (id == 1) { outputSides = value & InfusionOutputSide.ALL_SIDES; }
            setChanged();
        }
        @Override public int getCount() { return 6; }
    };

    /**
     * Watching the whole network only matters in passive mode; marking dirty makes the next search
     * rescan after the watcher changes.
     */
    @Override public void updateWatcher(IStackWatcher next) {
        watcher = next;
        if (next != null) {
            next.setWatchAll(passive);
        }
        networkDirty = true;
    }

    private IStackWatcher watcher;

    /**
     * Only increases of eligible items while passive request a rescan, so removals and unrelated
     * items never trigger one.
     */
    @Override public void onStackChange(AEKey changed, long delta) {
        if (passive && delta > 0 && changed instanceof AEItemKey item
                && SalvageProgress.eligible(item.toStack(), gems)) {
            networkDirty = true;
        }
    }

    /**
     * False when no owner is recorded, since equals(null) is false.
     */
    boolean owns(Player player) { return player.getUUID().equals(owner); }

    /**
     * Menu action codes: 110 salvage now, 111 toggle passive, 112 toggle gems, 113 toggle
     * backpack, 114 toggle input. Returns false for unknown codes or unmet preconditions; 110
     * returns true even when nothing was salvaged.
     */
    boolean action(ServerPlayer player, int action) {
        switch (action) {
            // Sounds play at the player's position only when at least one item was salvaged.
            case 110 -> {
                if (salvage(player.getUUID(), false)) {
                    BlockPos position = player.blockPosition();
                    RandomSource random = level.random;
                    level.playSound(null, position, SoundEvents.EVOKER_CAST_SPELL,
                            SoundSource.BLOCKS, 0.99F, 1.0F + random.nextFloat() * 0.25F);
                    level.playSound(null, position, SoundEvents.AMETHYST_CLUSTER_STEP,
                            SoundSource.BLOCKS, 0.34F, 0.8F + random.nextFloat() * 0.2F);
                    level.playSound(null, position, SoundEvents.SMITHING_TABLE_USE,
                            SoundSource.BLOCKS, 0.45F, 0.75F + random.nextFloat() * 0.5F);
                }
            } case 111 -> {
                // Turning passive off also clears gems and backpack and drops the operator;
                // resetting both counters lets the next tick search at once.
                passive = !passive;
                operator = passive ? player.getUUID() : null;
                if (!passive) {
                    gems = backpack = false;
                }
                delay = -1;
                untilSearch = 0;
                networkDirty = true;
                if (watcher != null) {
                    watcher.setWatchAll(passive);
                }
            } case 112 -> {
                if (!passive) return false;
                gems = !gems;
                networkDirty = true;
            } case 113 -> {
                // Requires the owner because the backpack option drains the owner's own inventory.
                if (!passive || !owns(player)) return false;
                backpack = !backpack;
                if (backpack) {
                    SalvageProgress.firstInventoryUse(player);
                }
            } case 114 -> allowInput = !allowInput;
            default -> { return false; }
        }
        setChanged();
        return true;
    }

    /**
     * Any recipe match counts; eligibility is checked separately.
     */
    private boolean matches(ItemStack item) {
        return SalvagingRecipes.find(level, item) != null;
    }

    /**
     * Adds each product into slots, first merging into identical stacks and then filling empty
     * ones, writing into the given list even on failure; returns false as soon as one product has
     * a leftover. Example: 10 items of a 64-stack kind with slots [60 of it, empty] gives [64, 6].
     * Callers pass copies, so a failed attempt is discarded.
     */
    static boolean place(List<ItemStack> slots, List<ItemStack> products) {
        for (ItemStack product : products) {
            int remaining = product.getCount();
            // First pass merges into matching stacks, second pass fills empty slots.
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int i = 0; i < slots.size() && remaining > 0; i++) {
                    ItemStack existing = slots.get(i);
                    if (pass == 0 ? ItemStack.isSameItemSameComponents(existing, product) : existing.isEmpty()) {
                        // The max(0, …) keeps an overfull stack from yielding a negative amount.
                        int amount = Math.min(remaining, Math.max(0, product.getMaxStackSize() - existing.getCount()));
                        if (amount > 0) {
                            slots.set(i, product.copyWithCount(existing.getCount() + amount));
                            remaining -= amount;
                        }
                    }
                }
            }
            if (remaining > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Salvages inputs one item at a time; automatic runs skip ineligible items and send products
     * to pending rather than the output slots. Returns whether anything was salvaged, and returns
     * true early when a delivery attempt fails.
     */
    private boolean salvage(UUID actor, boolean automatic) {
        if (actor == null || level == null || level.getServer() == null) {
            return false;
        }
        boolean salvaged = false;
        for (int slot = 0; slot < 12; slot++) {
            ItemStack target = getItem(slot);
            // && binds tighter than ||, so the eligibility check applies only to automatic runs.
            if (target.isEmpty() || automatic && !SalvageProgress.eligible(target, gems)) {
                continue;
            }
            // The recipe is looked up once per slot from a single-item copy; the loop then repeats
            // while the slot has items and the buffer covers the fee.
            SalvagingRecipes.Plan plan = SalvagingRecipes.find(level, target.copyWithCount(1));
            if (plan == null) {
                continue;
            }
            while (!(target.isEmpty()) && getAECurrentPower() >= plan.fee()) {
                ItemStack input = target.copyWithCount(1);
                // Copy of output slots 12–17, so nothing real changes until a roll fits.
                List<ItemStack> buffer = new ArrayList<>(items.subList(12, SIZE));
                // Manual runs first check the result list from the true-flag call against a
                // throwaway copy, then place the false-flag roll into buffer; either failing stops
                // this slot and moves on to the next.
                if (!automatic && !place(new ArrayList<>(buffer), plan.results(level, input, true))) {
                    break;
                }
                List<ItemStack> roll = plan.results(level, input, false);
                if (!automatic && !place(buffer, roll)) {
                    break;
                }
                // Energy is taken only after placement has succeeded, so a full output never costs
                // power.
                extractAEPower(plan.fee(), Actionable.MODULATE, PowerMultiplier.ONE);
                target.shrink(1);
                if (automatic) {
                    for (ItemStack out : roll) {
                        if (!out.isEmpty()) {
                            pending.add(out);
                        }
                    }
                } else {
                    // Writes the six updated output slots back from buffer.
                    for (int output = 0; output < 6; output++) {
                        items.set(12 + output, buffer.get(output));
                    }
                }
                salvaged = true;
                setChanged();
                SalvageProgress.credit(level.getServer(), actor, input);
                // Automatic runs try to deliver after every item; if ME storage can't take
                // everything, salvaging stops and serverTick waits until pending empties.
                if (automatic && !deliver()) {
                    return true;
                }
            }
        }
        return salvaged;
    }

    /**
     * Hands back the undelivered products and empties the queue; the caller gets an immutable
     * copy.
     */
    List<ItemStack> takePending() {
        List<ItemStack> output = List.copyOf(pending);
        pending.clear();
        return output;
    }

    /**
     * Returns true when nothing is left to deliver and false when the node has no active grid. A
     * partial insert shrinks the queued stack in place, and fully inserted entries are removed.
     */
    private boolean deliver() {
        if (pending.isEmpty()) {
            return true;
        }
        IGrid grid = mainNode.getGrid();
        if (grid == null || !mainNode.isActive()) {
            return false;
        }
        MEStorage inventory = grid.getStorageService().getInventory();
        for (Iterator<ItemStack> entries = pending.iterator(); entries.hasNext(); ) {
            ItemStack item = entries.next();
            int inserted = (int) inventory.insert(AEItemKey.of(item), item.getCount(), Actionable.MODULATE,
                    IActionSource.ofMachine(this));
            if (inserted > 0) {
                item.shrink(inserted);
                if (item.isEmpty()) {
                    entries.remove();
                }
                setChanged();
            }
        }
        return pending.isEmpty();
    }

    /**
     * Sums free space for this item across input slots that are empty or hold the same item.
     * Example: a 64-stack item with one slot at 40 and eleven empty gives 24 + 11 × 64 = 728.
     */
    private int inputRoom(ItemStack item) {
        int room = 0;
        for (int i = 0; i < 12; i++) {
            ItemStack existing = getItem(i);
            if (existing.isEmpty() || ItemStack.isSameItemSameComponents(existing, item)) {
                room += Math.max(0, item.getMaxStackSize() - existing.getCount());
            }
        }
        return room;
    }

    /**
     * Same two-pass merge-then-fill as place, applied to the real input slots; callers cap amount
     * at inputRoom, so every unit finds a slot.
     */
    private void addInputs(ItemStack item, int amount) {
        for (int pass = 0; pass < 2 && amount > 0; pass++) {
            for (int i = 0; i < 12 && amount > 0; i++) {
                ItemStack existing = getItem(i);
                if (pass == 0 ? ItemStack.isSameItemSameComponents(existing, item) : existing.isEmpty()) {
                    int inserted = Math.min(amount, item.getMaxStackSize() - existing.getCount());
                    if (inserted > 0) {
                        setItem(i, item.copyWithCount(existing.getCount() + inserted));
                        amount -= inserted;
                    }
                }
            }
        }
    }

    /**
     * Extracts eligible items that have a recipe from ME storage, up to the free input room for
     * each. networkDirty is cleared first and set again when an item had no room or more stock
     * remains, so the next search retries. Uses getGrid() without a null check; serverTick calls
     * this only after the node reports active.
     */
    private boolean scanNetwork() {
        IStorageService storage = mainNode.getGrid().getStorageService();
        boolean movedAny = false;
        networkDirty = false;
        for (Object2LongMap.Entry<AEKey> available : storage.getCachedInventory()) {
            if (!(available.getKey() instanceof AEItemKey key) || available.getLongValue() <= 0) {
                continue;
            }
            // Single-item model used for the eligibility, recipe and room checks.
            ItemStack model = key.toStack();
            if (SalvageProgress.eligible(model, gems) && matches(model)) {
                int limit = inputRoom(model);
                if (limit == 0) {
                    networkDirty = true;
                    continue;
                }
                int moved = (int) storage.getInventory().extract(key, limit, Actionable.MODULATE,
                        IActionSource.ofMachine(this));
                if (moved > 0) {
                    addInputs(model, moved);
                    movedAny = true;
                    if (available.getLongValue() > moved) {
                        networkDirty = true;
                    }
                }
            }
        }
        return movedAny;
    }

    /**
     * Pulls eligible, unprotected items with a recipe from the online owner's main inventory,
     * skipping the selected hotbar slot, and shrinks the player's stacks directly by the amount
     * moved.
     */
    private void scanBag() {
        if (!backpack || owner == null) {
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        if (player == null) {
            return;
        }
        Inventory bag = player.getInventory();
        for (int index = 0; index < bag.items.size(); index++) {
            if (index == bag.selected) {
                continue;
            }
            ItemStack source = bag.items.get(index);
            if (SalvageProgress.eligible(source, gems) && !SalvageProgress.protectedItem(source) && matches(source)) {
                int moved = Math.min(source.getCount(), inputRoom(source));
                if (moved > 0) {
                    addInputs(source, moved);
                    source.shrink(moved);
                    bag.setChanged();
                }
            }
        }
    }

    /**
     * Order matters: export and the active check come before charging, and pending must be
     * delivered before any passive search or salvage runs.
     */
    public void serverTick() {
        if (!MachineTime.enter(this)) {
            return;
        }
        if (level == null || level.isClientSide || isRemoved()) {
            return;
        }
        // Side export runs every fourth game tick, even when the grid node is inactive.
        if (level.getGameTime() % 4L == 0L) {
            pushAdjacent();
        }
        if (!mainNode.isActive()) {
            return;
        }
        // Charging is skipped once the buffer is full.
        if (getAECurrentPower() < getAEMaxPower()) {
            mainNode.ifPresent(grid -> DissolutionCharging.charge(energy,
                    FactoryEnergy.source(grid, IActionSource.ofMachine(this))));
        }
        // Non-passive tables stop here after delivering; passive work waits until pending is
        // empty.
        if (!deliver() || !passive) {
            return;
        }
        if (untilSearch > 0) {
            untilSearch--;
        }
        // The countdown reaches zero exactly once: delay set to 10 on a search tick fires the
        // automatic salvage ten ticks later and returns to -1.
        if (delay > 0 && --delay == 0) {
            delay = -1;
            salvage(operator, true);
            setChanged();
        }
        // A search runs only when its timer expired, no salvage is armed, at least 64 AE is stored
        // and nothing is waiting for delivery.
        if (untilSearch != 0 || delay >= 0 || getAECurrentPower() < 64.0
                || !pending.isEmpty()) {
            return;
        }
        // Searches happen at most once every 20 ticks; the ME scan runs only when something marked
        // the network dirty.
        untilSearch = 20;
        if (networkDirty) {
            scanNetwork();
        }
        scanBag();
        // Any eligible input with a recipe arms the 10-tick delay; the salvage itself happens when
        // the countdown ends.
        for (int i = 0; i < 12; i++) {
            if (SalvageProgress.eligible(getItem(i), gems) && matches(getItem(i))) {
                delay = 10;
                setChanged();
                return;
            }
        }
    }

    public SalvagingTableBlockEntity(BlockPos position, BlockState state) {
        super(ModBlockEntities.AE_SALVAGING_TABLE.get(), position, state);
    }

    @Override public int getContainerSize() { return SIZE; }

    @Override protected NonNullList<ItemStack> getItems() { return items; }

    @Override protected void setItems(NonNullList<ItemStack> next) { items = next; }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.ae2mm.ae_salvaging_table");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new SalvagingTableMenu(id, inventory, this);
    }

    public ContainerData getSettings() { return settings; }

    /**
     * Only input slots accept items, and only items with a recipe.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack item) {
        return slot >= 0 && slot < 12 && matches(item);
    }

    /**
     * Only output slots can be taken from.
     */
    @Override
    public boolean canTakeItem(Container target, int slot, ItemStack item) {
        return slot >= 12;
    }

    /**
     * Converts the world face to a side relative to the block's facing and checks that side's bit;
     * false for a null face or when no sides are enabled.
     */
    private boolean outputAllowed(Direction face) {
        if (face == null || outputSides == 0) {
            return false;
        }
        Direction front = getBlockState().getValue(SalvagingTableBlock.FACING);
        for (InfusionOutputSide side : InfusionOutputSide.values()) {
            if (side.worldDirection(front) == face) {
                return (outputSides & side.mask()) != 0;
            }
        }
        return false;
    }

    /**
     * Every face exposes all slots; per-face filtering happens in the placement and extraction
     * checks.
     */
    @Override public int[] getSlotsForFace(Direction face) {
        return IntStream.range(0, SIZE).toArray();
    }

    /**
     * Inputs need the input toggle on and a recipe match; oversized stacks are refused.
     */
    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack item, Direction face) {
        return allowInput && slot >= 0 && slot < 12
                && matches(item) && item.getCount() <= item.getMaxStackSize();
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack item, Direction face) {
        return slot >= 12 && outputAllowed(face);
    }

    /**
     * Item handler for one face: reads return copies, inserts obey the same rules as
     * canPlaceItemThroughFace, and extraction is limited to output slots on an enabled face.
     */
    public IItemHandler getAutomationInventory(final Direction face) {
        return new IItemHandler() {
            @Override public int getSlots() { return SIZE; }
            private void check(int i) { if (i < 0 || i >= getSlots()) throw new IndexOutOfBoundsException(i); }
            @Override public ItemStack getStackInSlot(int i) { check(i); return getItem(i).copy(); }
            @Override public int getSlotLimit(int i) { check(i); return getMaxStackSize(); }
            @Override public boolean isItemValid(int i, ItemStack item) {
                check(i);
                return allowInput && i >= 0 && i < 12 && matches(item);
            }
            @Override public ItemStack insertItem(int i, ItemStack offered, boolean simulate) {
                if (!isItemValid(i, offered)) return offered;
                ItemStack existing = getItem(i);
                if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, offered)) return offered;
                // Caps at both the container limit and the item's own limit. Example: a slot
                // holding 50, offered 20 of a 64-stack item, moves 14 and returns 6.
                int limit = Math.min(getSlotLimit(i), offered.getMaxStackSize());
                int moved = Math.max(0, Math.min(offered.getCount(), limit - existing.getCount()));
                if (!simulate && moved > 0) setItem(i, offered.copyWithCount(existing.getCount() + moved));
                return offered.copyWithCount(offered.getCount() - moved);
            }
            @Override public ItemStack extractItem(int i, int amount, boolean simulate) {
                check(i);
                if (i < 12 || !outputAllowed(face) || amount <= 0) return ItemStack.EMPTY;
                ItemStack existing = getItem(i);
                int moved = Math.min(amount, existing.getCount());
                // A simulated extract returns a copy; a real one removes from the slot.
                return simulate ? existing.copyWithCount(moved) : removeItem(i, moved);
            }
        };
    }

    /**
     * For each enabled side, pushes every non-empty output slot into the neighbouring item handler
     * through BulkItemExport, writing back the remainder only when something moved. Unloaded
     * neighbour chunks are skipped.
     */
    private void pushAdjacent() {
        if (!autoExport || outputSides == 0) {
            return;
        }
        Direction front = getBlockState().getValue(SalvagingTableBlock.FACING);
        for (InfusionOutputSide side : InfusionOutputSide.values()) {
            if ((outputSides & side.mask()) == 0) {
                continue;
            }
            Direction direction = side.worldDirection(front);
            BlockPos neighbor = worldPosition.relative(direction);
            if (!level.hasChunkAt(neighbor)) {
                continue;
            }
            IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK, neighbor, direction.getOpposite());
            if (target == null) {
                continue;
            }
            for (int slot = 12; slot < items.size(); slot++) {
                ItemStack item = getItem(slot);
                if (item.isEmpty()) {
                    continue;
                }
                ItemStack remainder = BulkItemExport.insert(target, item);
                if (remainder.getCount() < item.getCount()) {
                    setItem(slot, remainder);
                }
            }
        }
    }

    @Override public IManagedGridNode getMainNode() { return mainNode; }
    @Override public void saveChanges() { setChanged(); }
    /**
     * The owner gates the backpack option and is also set as the grid node's owning player.
     */
    @Override public void setOwner(Player player) { owner = player.getUUID(); mainNode.setOwningPlayer(player); setChanged(); }
    public IEnergyStorage getForgeEnergyStorage() { return forgeEnergy; }

    /**
     * The grid node is created on the first server tick, and only when it isn't ready yet.
     */
    @Override
    public void clearRemoved() {
        super.clearRemoved();
        GridHelper.onFirstTick(this, self -> {
            if (!self.isRemoved() && self.level != null && !self.level.isClientSide
                    && !self.mainNode.isReady()) {
                self.mainNode.create(self.level, self.worldPosition);
            }
        });
    }

    /**
     * The node is destroyed before removal so it leaves the grid.
     */
    @Override
    public void setRemoved() { mainNode.destroy(); super.setRemoved(); }

    /**
     * Unloading also destroys the node; clearRemoved creates it again when the chunk returns.
     */
    @Override
    public void onChunkUnloaded() { mainNode.destroy(); super.onChunkUnloaded(); }

    @Override public double injectAEPower(double amount, Actionable mode) { return energy.injectAEPower(amount, mode); }
    @Override public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) { return energy.extractAEPower(amount, mode, multiplier); }
    @Override public double getAECurrentPower() { return energy.getAECurrentPower(); }
    @Override public double getAEMaxPower() { return energy.getAEMaxPower(); }
    @Override public boolean isAEPublicPowerStorage() { return false; }
    @Override public AccessRestriction getPowerFlow() { return energy.getPowerFlow(); }

    /**
     * Pending stacks are saved with count 1 and their real count as a separate "Count" int; stored
     * energy is saved as a double.
     */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        ContainerHelper.saveAllItems(tag, items, lookup);
        if (owner != null) tag.putUUID("Owner", owner); if (operator != null) tag.putUUID("Operator", operator);
        tag.putBoolean("Passive", passive); tag.putBoolean("Gems", gems); tag.putBoolean("Bag", backpack); tag.putInt("Delay", delay); tag.putInt("UntilSearch", untilSearch);
        var products = new ListTag(); for (ItemStack item : pending) { CompoundTag entry = new CompoundTag(); entry.put("Stack", item.copyWithCount(1).save(lookup)); entry.putInt("Count", item.getCount()); products.add(entry); } tag.put("Returns", products);
        tag.putDouble("StoredAE", getAECurrentPower()); tag.putBoolean("AutoExport", autoExport); tag.putBoolean("AllowInput", allowInput); tag.putInt("OutputSides", outputSides); mainNode.saveToNBT(tag);
    }

    /**
     * Loaded flags are kept consistent: passive needs an operator, gems needs passive, and
     * backpack needs passive and an owner. Example: "Passive" true with no "Operator" loads with
     * all three off.
     */
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY); ContainerHelper.loadAllItems(tag, items, lookup);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null; operator = tag.hasUUID("Operator") ? tag.getUUID("Operator") : null;
        passive = operator != null && tag.getBoolean("Passive"); gems = passive && tag.getBoolean("Gems"); backpack = passive && owner != null && tag.getBoolean("Bag");
        // Search timer is clamped to 0–20, and any delay outside 1–10 becomes -1 (idle);
        // networkDirty forces a fresh ME scan.
        untilSearch = Math.clamp(tag.getInt("UntilSearch"), 0, 20); delay = tag.getInt("Delay");
        if (delay < 1 || delay > 10) delay = -1; networkDirty = true; pending.clear();
        for (var value : tag.getList("Returns", Tag.TAG_COMPOUND)) {
            // Entries with an empty stack or a count of zero or less are dropped; the others get
            // their saved count back.
            CompoundTag entry = (CompoundTag) value; ItemStack item = ItemStack.parseOptional(lookup, entry.getCompound("Stack"));
            if (!item.isEmpty() && entry.getInt("Count") > 0) pending.add(item.copyWithCount(entry.getInt("Count")));
        }
        // A missing "AllowInput" key defaults to true, and the side mask is clipped to ALL_SIDES.
        energy.load(tag.getDouble("StoredAE")); autoExport = tag.getBoolean("AutoExport"); allowInput = !tag.contains("AllowInput") || tag.getBoolean("AllowInput"); outputSides = tag.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES;
        mainNode.loadFromNBT(tag);
    }
}
