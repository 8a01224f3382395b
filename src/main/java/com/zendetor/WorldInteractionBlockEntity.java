/*
 * Runs a grid-powered machine that matches items in nine input slots against world recipes, holds
 * the consumed inputs while a timed operation runs, and then places the results into three output
 * slots. The machine stores energy in its own buffer, which is charged from the AE grid it joins,
 * and it speeds up by the sum of the speed steps of up to four upgrade cards. serverTick drives
 * the whole cycle in a fixed order: charge, auto-export, try to start, advance, deliver, try to
 * start again, then update the lamp and window block states. Server state reaches clients through
 * the update tag: syncDisplay sends it, handleUpdateTag reads it, and the renderer uses
 * displayItems, animationProgress and effectAge to draw. Menus read and write a small set of
 * settings through a ContainerData whose slot limits are packed into 16-bit halves.
 */
package com.zendetor;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.api.networking.security.IActionSource;
import appeng.api.storage.MEStorage;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.adaptive.TeslaCoilNative;
import com.zendetor.automation.BulkItemExport;
import com.zendetor.dissolution.DissolutionCharging;
import com.zendetor.dissolution.DissolutionEnergyStorage;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.processing.MachineProcessingRecipes;
import com.zendetor.processing.MachineTime;
import com.zendetor.world.WorldInteractionItems;
import com.zendetor.world.WorldRecipes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Slots 0-8 are inputs, 9-11 are outputs and 12-15 hold one upgrade card each; most methods below
 * branch on these ranges.
 */
public final class WorldInteractionBlockEntity extends BaseContainerBlockEntity
        implements IGridConnectedBlockEntity, IAEPowerStorage, WorldlyContainer, MachineTime.Target {
    private final MachineTime.State machineTime = new MachineTime.State();
    @Override public MachineTime.State machineTime() { return machineTime; }
    /**
     * Length in ticks of the flux completion effect, which is also the minimum gap between two
     * flux effects.
     */
    private static final int FLUX_EFFECT_COOLDOWN_TICKS = 80;
    private NonNullList<ItemStack> items = NonNullList.withSize(16, ItemStack.EMPTY);
    /**
     * Results of the running operation, waiting to be laid into the output slots when it
     * completes.
     */
    private List<ItemStack> pending = new ArrayList<>();
    /**
     * Input stacks taken out of slots 0-8 when the operation started; they are dropped if the
     * block is broken mid-run and are cleared on delivery.
     */
    private List<ItemStack> reserved = new ArrayList<>();
    /**
     * Kind of the running operation, or null when idle; on the client it holds the kind last
     * received in the update tag.
     */
    private WorldRecipes.Kind kind;
    /**
     * Client game time at which the last update tag arrived, used to extrapolate animation
     * progress between updates.
     */
    private long displayTime;
    /**
     * Recipe list identity and input copies for which cachedPlans was computed; a change in either
     * triggers a new match.
     */
    private List<WorldRecipes.Entry> cachedEntries;
    private List<ItemStack> cachedInputs = List.of();
    private List<Plan> cachedPlans = List.of();
    private ItemStack beeEgg = ItemStack.EMPTY;
    /**
     * Static hook that client code installs to render effects; it defaults to a no-op, so
     * server-side or unset calls do nothing.
     */
    private static Consumer<WorldInteractionBlockEntity> clientEffects = machine -> {};
    private final List<ItemStack> activeDisplay = new ArrayList<>();
    /**
     * Input slot that holds the flint and steel of a running fire operation, or -1; canPlaceItem
     * locks this slot while it is set.
     */
    private int fireToolSlot = -1;
    private WorldRecipes.Kind lastEffect;
    private long completedAt;
    /**
     * Game time before which a new flux completion plays no effect or sound.
     */
    private long fluxReadyAt;
    public List<ItemStack> displayItems() { return display; }
    public ItemStack beeEgg() { return beeEgg; }
    public List<ItemStack> activeItems() { return activeDisplay; }
    public boolean animating() { return animating; }
    public boolean effectsDisabled() { return effectsDisabled; }
    public WorldRecipes.Kind lastEffect() { return lastEffect; }
    /**
     * Ticks since the last completion effect plus the partial tick, or Float.MAX_VALUE when there
     * is no effect, so age checks against a threshold fail.
     */
    public float effectAge(float partialTick) {
        return lastEffect == null || level == null ? Float.MAX_VALUE
                : Math.max(0L, level.getGameTime() - completedAt) + partialTick;
    }
    public static void setClientEffects(Consumer<WorldInteractionBlockEntity> effects) {
        clientEffects = effects;
    }
    public void clientTick() { clientEffects.accept(this); }
    public WorldRecipes.Kind displayKind() { return kind; }
    /**
     * Fraction of the operation done, from 0 to 1; while animating it adds the client-side elapsed
     * time since the last sync. For example, ticks 10, duration 40 and 5 ticks elapsed give 15/40
     * = 0.375.
     */
    public float animationProgress(float partialTick) {
        if (duration <= 0) return 0;
        return Math.clamp((ticks + (animating && level != null
                ? Math.max(0L, level.getGameTime() - displayTime) + partialTick : 0)) / duration, 0, 1);
    }
    /**
     * Energy buffer with a capacity of 8,000,000; it marks the block entity changed whenever its
     * contents change.
     */
    private final DissolutionEnergyStorage energy = new DissolutionEnergyStorage(this::setChanged, 8_000_000);
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    /**
     * The node needs a channel, draws no idle power, connects on every face and offers this block
     * entity to the grid as power storage.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true).setFlags(GridFlags.REQUIRE_CHANNEL).setTagName("MainNode")
            .setIdlePowerUsage(0.0).setExposedOnSides(EnumSet.allOf(Direction.class))
            .setVisualRepresentation(ModBlocks.AE_WORLD_INTERACTION_MACHINE.get())
            .addService(IAEPowerStorage.class, this);
    private final List<ItemStack> display = new ArrayList<>();
    /**
     * Progress and total length of the running operation in ticks; both are 0 when idle.
     */
    private int ticks;
    private int duration;
    private boolean animating;
    /**
     * Bitmask of InfusionOutputSide masks; a side allows extraction and auto-export only when its
     * bit is set.
     */
    private int outputSides;
    private boolean autoExport;
    private boolean effectsDisabled;
    /**
     * Game time of the last start; the initial minimum value never equals a real game time, so the
     * first tick can always start.
     */
    private long lastStart = Long.MIN_VALUE;
    private final ContainerData settings = new ContainerData() {
        // Slot limits are split into 16-bit halves so they survive menu data sync.
        @Override public int get(int index) { return switch (index) {
            // Index 4 sends fireToolSlot shifted by one, so "no tool slot" (-1) travels as 0.
            case 0 -> autoExport ? 1 : 0; case 1 -> outputSides; case 2 -> ticks;
            case 3 -> duration; case 4 -> fireToolSlot + 1;
            case 5 -> effectsDisabled ? 1 : 0;
            // For example, a limit of 100000 is sent as 34464 and 1, and the menu rebuilds it as 1
            // * 65536 + 34464.
            case 6 -> customLimit(false) & 0xffff;
            case 7 -> customLimit(false) >>> 16;
            case 8 -> customLimit(true) & 0xffff;
            case 9 -> customLimit(true) >>> 16; default -> 0; }; }
        // Only indices 0, 1 and 5 can be written; any other index returns without marking the
        // block entity changed.
        @Override public void set(int index, int value) {
            if (index == 0) autoExport = value != 0;
            else if (index == 1) outputSides = value & InfusionOutputSide.ALL_SIDES;
            else if (index == 5) { setEffectsDisabled(value != 0); return; } else return;
            setChanged(); }
        @Override public int getCount() { return 10; } };
    public WorldInteractionBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_WORLD_INTERACTION_MACHINE.get(), pos, state);
    }
    @Override public int getContainerSize() { return 16; }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> value) { items = value; }
    @Override protected Component getDefaultName() {
        return Component.translatable("block.ae2mm.ae_world_interaction_machine"); }
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new WorldInteractionMenu(id, inventory, this); }
    public ContainerData getSettings() { return settings; }
    /**
     * Turning effects off also drops any pending completion effect and, on the server, switches a
     * ghost window back to the panel so that nothing keeps rendering.
     */
    private void setEffectsDisabled(boolean disabled) {
        if (effectsDisabled == disabled) return;
        effectsDisabled = disabled;
        if (disabled) {
            lastEffect = null;
            completedAt = 0L;
            var active = getBlockState();
            if (level != null && !level.isClientSide
                    && active.getValue(WorldInteractionBlock.WINDOW) == WorldInteractionBlock.Window.GHOST) {
                level.setBlock(worldPosition,
                        active.setValue(WorldInteractionBlock.WINDOW, WorldInteractionBlock.Window.PANEL), 3);
            }
        }
        setChanged();
        syncDisplay();
    }
    /**
     * The catalog limit for the input or output side; 0 means "no custom limit", which slotLimit
     * replaces with the normal stack size.
     */
    private int customLimit(boolean output) {
        var catalog = MachineProcessingRecipes.forMachine(level, "world");
        int limit = output ? catalog.outputLimit() : catalog.inputLimit();
        // Oversized custom results raise the output limit to the next multiple of 64.
        if (output && kind == WorldRecipes.Kind.CUSTOM) {
            // For example, a pending custom result of 100 gives (100 + 63) / 64 * 64 = 128; the
            // long arithmetic avoids overflow near Integer.MAX_VALUE.
            for (ItemStack result : pending) if (result.getCount() > result.getMaxStackSize())
                limit = Math.max(limit, (int) (((long) result.getCount() + 63) / 64 * 64));
        } return limit;
    }
    /**
     * Upgrade slots hold exactly one card. Otherwise the custom limit applies, or the item's own
     * stack size capped at 64, so ender pearls stay at 16.
     */
    public int slotLimit(int slot, ItemStack stack) {
        if (slot >= 12) return 1;
        int limit = customLimit(slot >= 9);
        return limit == 0 ? Math.min(64, stack.getMaxStackSize()) : limit;
    }
    /**
     * Outputs 9-11 never accept placement; inputs refuse empty stacks and the locked fire tool
     * slot, and upgrade slots take only items with a non-zero speed step.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < 9) return slot != fireToolSlot && !stack.isEmpty();
        return slot >= 12 && slot < 16 && WorldInteractionItems.speedSteps(stack) != 0;
    }
    /**
     * Container-level extraction may take only from the output slots.
     */
    @Override public boolean canTakeItem(Container target, int slot, ItemStack stack) {
        return slot >= 9 && slot < 12;
    }
    /**
     * Pending results are not dropped; only slot contents and the reserved inputs of a running
     * operation come back.
     */
    public void dropContents() {
        if (level == null) return;
        for (var stack : items) dropSplit(stack);
        for (var stack : reserved) dropSplit(stack);
        items.clear();
        reserved.clear();
    }
    /**
     * Works on a copy and splits it into pieces no larger than the item's stack size, so stacks
     * above the normal maximum drop as several valid entities.
     */
    private void dropSplit(ItemStack original) {
        var stack = original.copy();
        while (!stack.isEmpty())
            Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
                    stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
    }
    /**
     * Fills empty upgrade slots with one card each, up to the offered count, and returns how many
     * were placed; the offered stack itself is not shrunk here.
     */
    public int installUpgradeCards(ItemStack offered) {
        if (level == null || level.isClientSide || WorldInteractionItems.speedSteps(offered) == 0) return 0;
        int installed = 0;
        for (int slot = 12; slot < 16 && installed < offered.getCount(); slot++)
            if (getItem(slot).isEmpty()) { setItem(slot, offered.copyWithCount(1)); installed++; }
        return installed;
    }
    /**
     * Maps each configured relative side to a world direction through the block's FACING, so the
     * mask follows the machine's rotation; a null side is always refused.
     */
    private boolean outputAllowed(Direction direction) {
        if (direction == null || outputSides == 0) return false;
        var front = getBlockState().getValue(WorldInteractionBlock.FACING);
        for (var side : InfusionOutputSide.values()) if (side.worldDirection(front) == direction)
            return (outputSides & side.mask()) != 0;
        return false;
    }
    /**
     * Every face sees slots 0-11; the two methods below decide per slot whether insertion or
     * extraction is allowed.
     */
    @Override public int[] getSlotsForFace(Direction side) { return IntStream.range(0, 12).toArray(); }
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Insertion through a face also requires that the whole offered stack fits within the slot
        // limit on its own.
        return slot >= 0 && slot < 9 && canPlaceItem(slot, stack) && stack.getCount() <= slotLimit(slot, stack);
    }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot >= 9 && slot < 12 && outputAllowed(side);
    }
    /**
     * Returns a fresh handler for one side; reads return copies, so callers cannot change slot
     * contents without going through insert and extract.
     */
    public IItemHandler getAutomationInventory(Direction side) {
        return new IItemHandler() {
            @Override public int getSlots() { return 12; }
            private void check(int slot) { if (slot < 0 || slot >= getSlots()) throw new IndexOutOfBoundsException(slot); }
            @Override public ItemStack getStackInSlot(int slot) { check(slot); return getItem(slot).copy(); }
            // Passes an empty stack, so the reported limit is the custom limit or the default for
            // an empty item.
            @Override public int getSlotLimit(int slot) { check(slot); return slotLimit(slot, ItemStack.EMPTY); }
            @Override public boolean isItemValid(int slot, ItemStack stack) {
                check(slot); return slot < 9 && canPlaceItem(slot, stack); }
            @Override public ItemStack insertItem(int slot, ItemStack offered, boolean simulate) {
                // isItemValid also range-checks the slot, so an out-of-range index throws before
                // any slot access.
                if (!isItemValid(slot, offered)) return offered;
                var present = getItem(slot);
                if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, offered)) return offered;
                int limit = slotLimit(slot, offered);
                // For example, 60 present, a limit of 64 and 10 offered give a transfer of 4 and a
                // remainder of 6.
                int transfer = Math.max(0, Math.min(offered.getCount(), limit - present.getCount()));
                if (!simulate && transfer > 0) setItem(slot, offered.copyWithCount(present.getCount() + transfer));
                return offered.copyWithCount(offered.getCount() - transfer);
            }
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                check(slot);
                // Only output slots on a side enabled in outputSides can be extracted from, and
                // one call takes at most one normal stack.
                if (slot < 9 || !outputAllowed(side) || amount <= 0) return ItemStack.EMPTY;
                var present = getItem(slot);
                int take = Math.min(Math.min(amount, present.getCount()), present.getMaxStackSize());
                return simulate ? present.copyWithCount(take) : removeItem(slot, take);
            }
        };
    }
    /**
     * Tries each enabled side in enum order and stops once the slot is empty; unloaded neighbours
     * and neighbours without an item handler on the facing side are skipped.
     */
    private void pushAdjacent(int slot) {
        if (!autoExport || outputSides == 0 || getItem(slot).isEmpty()) return;
        var front = getBlockState().getValue(WorldInteractionBlock.FACING);
        for (var output : InfusionOutputSide.values()) {
            if ((outputSides & output.mask()) == 0) continue;
            var direction = output.worldDirection(front);
            var target = worldPosition.relative(direction);
            if (!level.hasChunkAt(target)) continue;
            var destination = level.getCapability(Capabilities.ItemHandler.BLOCK, target, direction.getOpposite());
            if (destination == null) continue;
            var present = getItem(slot);
            int before = present.getCount();
            var remainder = BulkItemExport.insert(destination, present);
            // The clamp keeps a remainder that is larger than the offer, or negative, from
            // removing a wrong amount.
            int transferred = Math.clamp(before - remainder.getCount(), 0, before);
            if (transferred > 0) removeItem(slot, transferred);
            if (getItem(slot).isEmpty()) return;
        }
    }
    /**
     * Does nothing when MachineTime.enter turns this tick down, on the client, or after removal.
     */
    public void serverTick() {
        if (!MachineTime.enter(this)) return;
        if (level == null || level.isClientSide || isRemoved()) return;
        boolean powered = mainNode.isActive();
        // Charging from the grid happens only while the node is active and the buffer is not full.
        if (powered && getAECurrentPower() < getAEMaxPower())
            mainNode.ifPresent(grid -> DissolutionCharging.charge(energy,
                    FactoryEnergy.source(grid, IActionSource.ofMachine(this))));
        // Auto-export runs every fourth game tick to limit neighbour lookups.
        if (autoExport && level.getGameTime() % 4 == 0)
            for (int slot = 9; slot < 12; slot++) pushAdjacent(slot);
        // The four flags feed the lamp: blocked means no output room, power means not enough
        // energy, blockedIdle means inputs are present with no matching recipe.
        boolean running = false;
        boolean blocked = false;
        boolean power = false;
        boolean blockedIdle = false;
        if (powered) {
            // A start already made in this game tick, for example by onRodStrike, prevents a
            // second one.
            if (kind == null && lastStart != level.getGameTime()) {
                var matches = matchingPlans();
                blockedIdle = matches.isEmpty()
                        && items.subList(0, 9).stream().anyMatch(stack -> !stack.isEmpty());
                // Plans are tried in recipe order; the flags remember why earlier plans were
                // skipped and are cleared once one starts.
                for (var plan : matches) {
                    if (!fits(plan.entry.results())) blocked = true;
                    else if (getAECurrentPower() < plan.entry.cost()) power = true;
                    else if (start(plan, false)) {
                        blocked = false;
                        power = false;
                        break;
                    }
                }
            }
            // The operation advances only while its products still fit and any fire tool is still
            // present; otherwise it stalls and the lamp turns yellow.
            if (kind != null && fits(pendingProducts()) && canFinishFire()) {
                running = true;
                if (ticks < duration) ticks = MachineTime.advance(ticks, duration);
                if (ticks >= duration) {
                    deliver();
                    running = false;
                    // Starting the next operation right after delivery avoids an idle tick between
                    // back-to-back runs.
                    if (kind == null) for (var plan : matchingPlans()) {
                        if (!fits(plan.entry.results())) blocked = true;
                        else if (getAECurrentPower() < plan.entry.cost()) power = true;
                        else if (start(plan, false)) {
                            running = true;
                            blocked = false;
                            power = false;
                            break;
                        }
                    }
                } setChanged();
            } else if (kind != null) blocked = true;
        }
        // Custom operations never animate, so clients receive no animation for them.
        boolean visiblyRunning = running && kind != WorldRecipes.Kind.CUSTOM;
        boolean animatingChanged = animating != visiblyRunning;
        animating = visiblyRunning;
        var state = getBlockState();
        // Lamp priority: black when unpowered, yellow when blocked, red when short of energy or
        // idle with an empty buffer, green otherwise.
        var lamp = !powered ? WorldInteractionBlock.Lamp.BLACK
                : blocked || blockedIdle ? WorldInteractionBlock.Lamp.YELLOW
                : power || getAECurrentPower() == 0 && kind == null ? WorldInteractionBlock.Lamp.RED
                        : WorldInteractionBlock.Lamp.GREEN;
        // The window stays a ghost for 80 ticks after a flux completion when idle, or 20 ticks
        // while another operation runs, and for 10 ticks after an explosion.
        boolean finishing = lastEffect == WorldRecipes.Kind.FLUX
                && effectAge(0) < (kind == null ? FLUX_EFFECT_COOLDOWN_TICKS : 20)
                || lastEffect == WorldRecipes.Kind.EXPLOSION
                && effectAge(0) < 10;
        var next = state.setValue(WorldInteractionBlock.LAMP, lamp).setValue(
                WorldInteractionBlock.WINDOW,
                effectsDisabled || kind == WorldRecipes.Kind.CUSTOM
                        ? WorldInteractionBlock.Window.PANEL
                        : visiblyRunning || finishing || kind == WorldRecipes.Kind.FIRE
                                || kind == WorldRecipes.Kind.BEE
                        ? WorldInteractionBlock.Window.GHOST
                        : WorldInteractionBlock.Window.PANEL);
        // Block states are shared instances, so the identity check detects any property change;
        // flag 3 notifies neighbours and clients.
        if (state != next) level.setBlock(worldPosition, next, 3);
        if (state != next || animatingChanged) syncDisplay();
    }
    /**
     * A recipe entry paired with the per-input-slot counts it would take from slots 0-8.
     */
    private record Plan(WorldRecipes.Entry entry, WorldRecipes.Allocation allocation) {}
    /**
     * Returns every recipe whose needs can be allocated from the current inputs. The result is
     * reused while the recipe list is the same instance and every input still matches its cached
     * copy in item, components and count.
     */
    private List<Plan> matchingPlans() {
        var inputs = items.subList(0, 9);
        if (inputs.stream().allMatch(ItemStack::isEmpty)) return List.of();
        var entries = WorldRecipes.all(level);
        boolean cached = entries == cachedEntries && cachedInputs.size() == inputs.size();
        for (int i = 0; cached && i < inputs.size(); i++)
            cached = ItemStack.matches(inputs.get(i), cachedInputs.get(i));
        if (cached) return cachedPlans;
        var plans = new ArrayList<Plan>();
        for (var entry : entries) {
            var allocation = WorldRecipes.allocate(entry.needs(), inputs);
            if (allocation != null) plans.add(new Plan(entry, allocation));
        }
        cachedEntries = entries;
        // Copies are stored because the live stacks change in place as items are removed or added.
        cachedInputs = inputs.stream().map(ItemStack::copy).toList();
        return cachedPlans = List.copyOf(plans);
    }
    /**
     * Starts a lightning recipe for a rod strike, but only while idle, powered and not already
     * started this tick; the strike replaces the grid charge that takeLightning would extract.
     */
    public void onRodStrike() {
        if (kind != null || !mainNode.isActive() || lastStart == level.getGameTime()) return;
        for (var plan : matchingPlans()) if (plan.entry.kind() == WorldRecipes.Kind.LIGHTNING
                && fits(plan.entry.results()) && start(plan, true)) return;
    }
    /**
     * Pulls exactly one unit of the Tesla coil output from the grid's storage and succeeds only if
     * the full unit was extracted.
     */
    private boolean takeLightning() {
        var grid = mainNode.getGrid();
        if (grid == null || !TeslaCoilNative.available()) return false;
        var inventory = grid.getStorageService().getInventory();
        var source = IActionSource.ofMachine(this);
        return inventory.extract(TeslaCoilNative.outputKey(false), 1, Actionable.MODULATE, source) == 1;
    }
    /**
     * Checks energy, output room and, for lightning, the strike or grid charge before changing any
     * state, so a failed start leaves the inputs untouched.
     */
    private boolean start(Plan plan, boolean rodStruck) {
        var entry = plan.entry;
        if (getAECurrentPower() < entry.cost()) return false;
        // Results are assembled from the inputs before any input is removed.
        var result = new ArrayList<>(entry.assemble(level, items.subList(0, 9)));
        int toolSlot = -1;
        var sourceSlots = new ArrayList<Integer>();
        var takenStacks = new ArrayList<ItemStack>();
        // Fire recipes keep their tool in place instead of reserving it.
        for (int i = 0; i < 9; i++) if (plan.allocation.taken()[i] > 0) {
            if (entry.kind() == WorldRecipes.Kind.FIRE) toolSlot = i;
            else { sourceSlots.add(i); takenStacks.add(getItem(i).copyWithCount(plan.allocation.taken()[i])); }
        }
        // takeLightning runs after the fit check, so a charge is taken only when the results can
        // be placed.
        if (!fits(result) || entry.kind() == WorldRecipes.Kind.LIGHTNING
                && !rodStruck && !takeLightning()) return false;
        kind = entry.kind();
        fireToolSlot = toolSlot;
        reserved = takenStacks;
        pending = result;
        if (kind == WorldRecipes.Kind.CUSTOM) {
            lastEffect = null;
            completedAt = 0L;
            animating = false;
        }
        int[] sources = sourceSlots.stream().mapToInt(Integer::intValue).toArray();
        // Removes exactly the counts copied into takenStacks, one source slot at a time and in the
        // same order.
        for (int i = 0; i < sources.length; i++) removeItem(sources[i], takenStacks.get(i).getCount());
        // Bee operations keep a copy of the first need's exact stack so that clients can render
        // it.
        beeEgg = kind == WorldRecipes.Kind.BEE
                ? entry.needs().getFirst().exact().copy() : ItemStack.EMPTY;
        extractAEPower(entry.cost(), Actionable.MODULATE, PowerMultiplier.ONE);
        // Speed is the sum of the speed steps of the cards in slots 12-15; the entry turns it into
        // the run length.
        int speed = 0; for (int i = 12; i < 16; i++) speed += WorldInteractionItems.speedSteps(getItem(i));
        duration = entry.duration(speed);
        ticks = 0;
        lastStart = level.getGameTime();
        syncDisplay();
        setChanged();
        return true;
    }
    /**
     * True when layout can place every product into the current output slots.
     */
    private boolean fits(List<ItemStack> products) {
        return layout(products) != null;
    }
    /**
     * Simulates placing the products into copies of slots 9-11 and returns the new contents, or
     * null if anything is left over. For example, 60 cobblestone with a limit of 64 and a result
     * of 10: pass 0 tops the slot up with 4, and pass 1 puts 6 into the first empty slot.
     */
    private List<ItemStack> layout(List<ItemStack> products) {
        var trial = new ArrayList<ItemStack>();
        for (int i = 9; i < 12; i++) trial.add(getItem(i).copy());
        for (var result : products) {
            int remaining = result.getCount();
            // First pass merges into matching stacks, second pass fills empty slots.
            for (int pass = 0; pass < 2; pass++) for (int i = 0; i < trial.size() && remaining > 0; i++) {
                var present = trial.get(i);
                if (pass == 0 ? present.isEmpty() || !ItemStack.isSameItemSameComponents(present, result)
                        : !present.isEmpty()) continue;
                // Each product sees the placements of the products before it, so several results
                // cannot claim the same free space.
                int transfer = Math.min(remaining, slotLimit(9 + i, result) - present.getCount());
                if (transfer > 0) {
                    trial.set(i, result.copyWithCount(present.getCount() + transfer));
                    remaining -= transfer;
                }
            }
            if (remaining > 0) return null;
        } return trial;
    }
    /**
     * Index of the first empty input slot, or -1 when all nine are filled.
     */
    private int emptyInput() {
        for (int i = 0; i < 9; i++) if (getItem(i).isEmpty()) return i; return -1;
    }
    // Older saves kept the flint and steel among the pending results.
    private ItemStack legacyFireTool() {
        // Applies only to fire operations without a tool slot; a flint and steel found among the
        // pending results is then treated as the tool and returned to the inputs on delivery.
        if (kind != WorldRecipes.Kind.FIRE || fireToolSlot >= 0) return ItemStack.EMPTY;
        for (var result : pending) if (result.is(Items.FLINT_AND_STEEL)) return result;
        return ItemStack.EMPTY;
    }
    private List<ItemStack> pendingProducts() {
        var legacyTool = legacyFireTool();
        // The tool is filtered by identity, so only that instance is excluded from the output
        // layout and other flint and steel results still count.
        return legacyTool.isEmpty() ? pending : pending.stream().filter(stack -> stack != legacyTool).toList();
    }
    /**
     * A fire operation with a tool slot needs a flint and steel still in that slot; otherwise a
     * pending tool needs a free input slot to return to.
     */
    private boolean canFinishFire() {
        return kind != WorldRecipes.Kind.FIRE
                || (fireToolSlot >= 0 ? getItem(fireToolSlot).is(Items.FLINT_AND_STEEL)
                : legacyFireTool().isEmpty() || emptyInput() >= 0);
    }
    /**
     * Repeats the layout and tool checks, so it returns without changes when delivery is not
     * possible yet.
     */
    private void deliver() {
        var after = layout(pendingProducts());
        if (after == null || !canFinishFire()) return;
        var legacyTool = legacyFireTool();
        if (!legacyTool.isEmpty()) items.set(emptyInput(), legacyTool);
        if (kind == WorldRecipes.Kind.FIRE && fireToolSlot >= 0) {
            var tool = getItem(fireToolSlot);
            if (!tool.has(DataComponents.UNBREAKABLE)) {
                // Each completion costs 8 durability: a flint and steel at damage 56 reaches 64,
                // its maximum, and breaks.
                int damage = tool.getDamageValue() + 8;
                if (damage >= tool.getMaxDamage()) {
                    items.set(fireToolSlot, ItemStack.EMPTY);
                    if (!effectsDisabled)
                        level.playSound(null, worldPosition, SoundEvents.ITEM_BREAK, SoundSource.BLOCKS, 1f, 1f);
                } else tool.setDamageValue(damage);
            }
        }
        // Writes straight into the list, so stacks above the normal limit from custom results are
        // not cut down by setItem.
        for (int i = 0; i < after.size(); i++) items.set(9 + i, after.get(i));
        long now = level.getGameTime();
        // Flux effects are rate-limited through fluxReadyAt, while other kinds play on every
        // completion; custom operations and disabled effects play nothing.
        if (!effectsDisabled && kind != WorldRecipes.Kind.CUSTOM
                && (kind != WorldRecipes.Kind.FLUX || now >= fluxReadyAt)) {
            completedAt = now;
            lastEffect = kind;
            if (kind == WorldRecipes.Kind.FLUX) fluxReadyAt = now + FLUX_EFFECT_COOLDOWN_TICKS;
            playCompletionSound();
        }
        // Resetting every field here returns the machine to the idle state that serverTick checks
        // through kind == null.
        reserved.clear(); pending.clear(); kind = null; beeEgg = ItemStack.EMPTY;
        ticks = 0; duration = 0; fireToolSlot = -1; animating = false;
        syncDisplay();
    }
    private void playCompletionSound() {
        SoundEvent sound = switch (lastEffect) {
            case WATER -> SoundEvents.GENERIC_SPLASH;
            case LAVA -> SoundEvents.LAVA_POP;
            case ANVIL -> SoundEvents.ANVIL_LAND;
            case FIRE -> SoundEvents.FIREWORK_ROCKET_LARGE_BLAST;
            case EXPLOSION -> SoundEvents.GENERIC_EXPLODE.value();
            case FLUX -> SoundEvents.DRAGON_FIREBALL_EXPLODE;
            case BEE, LIGHTNING, TIME, CUSTOM -> null; };
        // Fire picks a random pitch from 0.8 to 1.2; fire and flux play at full volume, every
        // other sound at 0.65.
        float pitch = lastEffect == WorldRecipes.Kind.FIRE
                ? 0.8F + 0.4F * level.random.nextFloat() : 1F;
        if (sound != null) level.playSound(null, worldPosition, sound, SoundSource.BLOCKS,
                lastEffect == WorldRecipes.Kind.FIRE || lastEffect == WorldRecipes.Kind.FLUX
                        ? 1F : 0.65F, pitch);
    }
    /**
     * Empty stacks are skipped, so the list holds only real stacks and their slot positions are
     * not kept.
     */
    private static void saveList(CompoundTag tag, String name, List<ItemStack> stacks,
            HolderLookup.Provider registries) {
        var list = new ListTag();
        for (var stack : stacks) if (!stack.isEmpty()) list.add(stack.save(registries));
        tag.put(name, list);
    }
    /**
     * Entries that fail to parse are left out instead of failing the whole load.
     */
    private static List<ItemStack> readList(CompoundTag tag, String name, HolderLookup.Provider registries) {
        var result = new ArrayList<ItemStack>();
        for (var element : tag.getList(name, Tag.TAG_COMPOUND))
            ItemStack.parse(registries, element).ifPresent(result::add);
        return result;
    }
    private static void saveWorkStacks(CompoundTag tag, String name, List<ItemStack> stacks,
            HolderLookup.Provider registries) {
        var list = new ListTag();
        for (var stack : stacks) list.add(AdaptiveCompactFactoryBlockEntity.saveStack(stack, registries));
        tag.put(name, list);
    }
    /**
     * The name is given without its suffix: the "Stacks" key is read when present, otherwise the
     * older list under the plain name in the standard item format.
     */
    private static List<ItemStack> loadWorkStacks(CompoundTag tag, String name, HolderLookup.Provider registries) {
        if (!tag.contains(name + "Stacks")) return readList(tag, name, registries);
        var result = new ArrayList<ItemStack>();
        var list = tag.getList(name + "Stacks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            var stack = AdaptiveCompactFactoryBlockEntity.loadStack(list.getCompound(i), registries);
            if (!stack.isEmpty()) result.add(stack);
        } return result;
    }
    /**
     * A missing or unknown operation name yields null, which leaves the machine idle.
     */
    private static WorldRecipes.Kind readKind(CompoundTag tag) {
        try { return WorldRecipes.Kind.valueOf(tag.getString("Operation")); }
        catch (IllegalArgumentException ignored) { return null; }
    }
    /**
     * Sends one of each distinct non-empty input plus, during a non-custom run, the reserved
     * inputs not already shown, all at count 1 since only their look matters.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        var shown = new ArrayList<ItemStack>();
        for (var stack : items.subList(0, 9)) if (!stack.isEmpty()) shown.add(stack.copyWithCount(1));
        if (kind != null && kind != WorldRecipes.Kind.CUSTOM) {
            var active = reserved.stream().map(stack -> stack.copyWithCount(1)).toList();
            for (var stack : active) if (shown.stream().noneMatch(existing ->
                    ItemStack.isSameItemSameComponents(existing, stack))) shown.add(stack);
            saveList(tag, "ActiveDisplay", active, registries);
            tag.putString("Operation", kind.name());
        } saveList(tag, "Display", shown, registries);
        if (!beeEgg.isEmpty()) tag.put("Bee", beeEgg.save(registries));
        tag.putInt("Ticks", ticks); tag.putInt("Duration", duration); tag.putBoolean("Animating", animating);
        tag.putBoolean("EffectsDisabled", effectsDisabled);
        if (lastEffect != null) tag.putString("Effect", lastEffect.name());
        tag.putLong("CompletedAt", completedAt);
        return tag;
    }
    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        display.clear(); display.addAll(readList(tag, "Display", registries));
        activeDisplay.clear();
        activeDisplay.addAll(readList(tag, "ActiveDisplay", registries));
        kind = readKind(tag); loadEffect(tag); beeEgg = ItemStack.parseOptional(registries, tag.getCompound("Bee"));
        ticks = tag.getInt("Ticks"); duration = tag.getInt("Duration");
        // displayTime records the client's game time at arrival, which animationProgress uses as
        // the starting point for extrapolation.
        animating = tag.getBoolean("Animating"); displayTime = level == null ? 0L : level.getGameTime();
    }
    private void loadEffect(CompoundTag tag) {
        effectsDisabled = tag.getBoolean("EffectsDisabled");
        try { lastEffect = WorldRecipes.Kind.valueOf(tag.getString("Effect")); }
        catch (IllegalArgumentException ignored) { lastEffect = null; }
        completedAt = tag.getLong("CompletedAt");
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this); }
    @Override public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
            HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries); }
    /**
     * Flag 2 sends the block update to clients; the update packet then carries getUpdateTag to
     * onDataPacket.
     */
    private void syncDisplay() {
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }
    /**
     * Clamps to the slot limit, but an equal item keeps its current count as the cap, so rewriting
     * an oversized stack never shrinks it. For example, a slot holding 100 with a limit of 64
     * still accepts 90 of the same item.
     */
    @Override public void setItem(int index, ItemStack stack) {
        int limit = slotLimit(index, stack);
        var old = items.get(index);
        if (ItemStack.isSameItemSameComponents(old, stack)) limit = Math.max(limit, old.getCount());
        items.set(index, stack.getCount() > limit ? stack.copyWithCount(limit) : stack);
        setChanged();
        // Only changes to the inputs alter the displayed items, so only they trigger a sync.
        if (index < 9) syncDisplay();
    }
    @Override public ItemStack removeItem(int index, int amount) {
        var removed = super.removeItem(index, amount);
        if (index < 9 && !removed.isEmpty()) syncDisplay();
        return removed;
    }
    @Override public IManagedGridNode getMainNode() { return mainNode; }
    @Override public void saveChanges() { setChanged(); }
    @Override public void setOwner(Player player) { mainNode.setOwningPlayer(player); }
    public IEnergyStorage getForgeEnergyStorage() { return forgeEnergy; }
    /**
     * The grid node is created on the first server tick after the block entity is added, and only
     * if it is not already ready.
     */
    @Override public void clearRemoved() {
        super.clearRemoved();
        GridHelper.onFirstTick(this, machine -> {
            if (!machine.isRemoved() && machine.level != null && !machine.level.isClientSide
                    && !machine.mainNode.isReady())
                machine.mainNode.create(machine.level, machine.worldPosition);
        });
    }
    /**
     * Destroying the node on removal and on chunk unload detaches the machine from its grid.
     */
    @Override public void setRemoved() { mainNode.destroy(); super.setRemoved(); }
    @Override public void onChunkUnloaded() { mainNode.destroy(); super.onChunkUnloaded(); }
    @Override public double injectAEPower(double amount, Actionable mode) {
        return energy.injectAEPower(amount, mode); }
    @Override public double extractAEPower(double amount, Actionable mode, PowerMultiplier rule) {
        return energy.extractAEPower(amount, mode, rule); }
    @Override public double getAECurrentPower() { return energy.getAECurrentPower(); }
    @Override public double getAEMaxPower() { return energy.getAEMaxPower(); }
    @Override public boolean isAEPublicPowerStorage() { return false; }
    @Override public AccessRestriction getPowerFlow() { return energy.getPowerFlow(); }
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        var list = new ListTag();
        // All 16 slots are written in order, empty ones included, so each index loads back into
        // its own slot.
        for (var stack : items) list.add(AdaptiveCompactFactoryBlockEntity.saveStack(stack, registries));
        tag.put("WorldItems", list);
        saveWorkStacks(tag, "ReservedStacks", reserved, registries);
        saveWorkStacks(tag, "PendingStacks", pending, registries);
        if (fireToolSlot >= 0) tag.putInt("FireToolSlot", fireToolSlot);
        tag.putLong("FluxReadyAt", fluxReadyAt);
        if (lastEffect != null) {
            tag.putString("Effect", lastEffect.name());
            tag.putLong("CompletedAt", completedAt);
        }
        if (kind != null) tag.putString("Operation", kind.name());
        if (!beeEgg.isEmpty()) tag.put("Bee", beeEgg.save(registries));
        tag.putInt("Ticks", ticks); tag.putInt("Duration", duration);
        // Stored energy is saved as a plain double and restored through energy.load.
        tag.putDouble("StoredAE", energy.getAECurrentPower());
        tag.putBoolean("AutoExport", autoExport); tag.putBoolean("EffectsDisabled", effectsDisabled);
        tag.putInt("OutputSides", outputSides);
        mainNode.saveToNBT(tag);
    }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The list is rebuilt before reading, so slots missing from the save load as empty.
        super.loadAdditional(tag, registries); items = NonNullList.withSize(16, ItemStack.EMPTY);
        if (tag.contains("WorldItems")) {
            var list = tag.getList("WorldItems", Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(list.size(), items.size()); i++)
                items.set(i, AdaptiveCompactFactoryBlockEntity.loadStack(list.getCompound(i), registries));
        } else ContainerHelper.loadAllItems(tag, items, registries);
        pending = loadWorkStacks(tag, "Pending", registries);
        reserved = loadWorkStacks(tag, "Reserved", registries);
        kind = readKind(tag); beeEgg = ItemStack.parseOptional(registries, tag.getCompound("Bee"));
        // The tool slot is kept only for fire operations and clamped to -1..8, so a bad value
        // cannot point outside the inputs.
        fireToolSlot = kind == WorldRecipes.Kind.FIRE && tag.contains("FireToolSlot")
                ? Math.clamp(tag.getInt("FireToolSlot"), -1, 8) : -1;
        fluxReadyAt = tag.getLong("FluxReadyAt");
        // A loaded operation runs for between 1 and 4800 ticks, and progress is clamped to that
        // length; duration 0 marks idle.
        loadEffect(tag); duration = kind == null ? 0 : Math.clamp(tag.getInt("Duration"), 1, 4800);
        ticks = Math.clamp(tag.getInt("Ticks"), 0, duration);
        energy.load(tag.getDouble("StoredAE"));
        // Masking with ALL_SIDES drops unknown side bits from the save.
        autoExport = tag.getBoolean("AutoExport"); outputSides = tag.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES;
        mainNode.loadFromNBT(tag);
    }
}
