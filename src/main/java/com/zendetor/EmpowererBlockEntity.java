/*
 * Runs a powered machine that turns the items in five input slots into one output slot, using
 * recipes from EmpowererRecipes and energy held in its own AE store. Each server tick it charges
 * that store from the connected grid, pushes output to neighbouring inventories every fourth tick,
 * and advances one Work record. That record fixes the recipe, the reserved input amounts, the
 * number of parallel copies and the duration, and it is dropped whenever the live inputs stop
 * matching it. A list of distinct input items is synced to clients for display, and the
 * in-progress Work is saved to NBT and checked again on load.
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
import com.zendetor.empowerer.EmpowererRecipes;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.grower.TimeCrystalGrowerItems;
import com.zendetor.processing.MachineTime;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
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
 * Slot layout: 0–4 are recipe inputs, 5 is the output and 6–9 hold speed cards, so SIZE is 10.
 */
public final class EmpowererBlockEntity extends BaseContainerBlockEntity
        implements IGridConnectedBlockEntity, IAEPowerStorage, WorldlyContainer, MachineTime.Target {
    private final MachineTime.State machineTime = new MachineTime.State();
    @Override public MachineTime.State machineTime() { return machineTime; }
    public static final String ID = "ae_empowerer";
    public static final int INPUT_COUNT = 5, OUTPUT = 5, UPGRADE = 6, SIZE = 10;
    public static final int CAPACITY_AE = 1_000_000;

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Energy is counted in AE, and every change marks the block entity dirty so the stored amount
     * is saved.
     */
    private final DissolutionEnergyStorage energy = new DissolutionEnergyStorage(this::setChanged, CAPACITY_AE);
    /**
     * Forge Energy callers reach the same store through this wrapper, so FE inserted here is the
     * power that processTick spends.
     */
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    /**
     * The grid node needs a channel and is exposed on all six sides. It registers this entity as
     * an IAEPowerStorage service, and isAEPublicPowerStorage returning false keeps the grid from
     * drawing this store down.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true).setFlags(GridFlags.REQUIRE_CHANNEL).setTagName("MainNode")
            .setIdlePowerUsage(0).setExposedOnSides(EnumSet.allOf(Direction.class))
            .setVisualRepresentation(ModBlocks.AE_EMPOWERER.get()).addService(IAEPowerStorage.class, this);
    private boolean autoExport;
    private boolean effectsDisabled;
    /**
     * outputSides is a bit mask over InfusionOutputSide values, and progress counts ticks toward
     * work.duration().
     */
    private int outputSides, progress;
    /**
     * Null means no job is in progress; it is set by processTick or by loadAdditional.
     */
    private Work work;
    /**
     * Client-visible list of distinct input items, at most one of each, rebuilt by updateDisplay
     * and carried in the update tag.
     */
    private List<ItemStack> displayed = List.of();
    /**
     * Game time until which updateDisplay sends an empty list, so the materials vanish briefly
     * after a craft finishes.
     */
    private long hideUntil;

    /**
     * One running job: input holds the per-slot amounts reserved for all copies, and fee and
     * output are kept so a recipe change after a reload or data edit cancels the job.
     */
    private record Work(ResourceLocation id, List<ItemStack> input, ItemStack output, long fee,
                        int duration, int copies) {
        /**
         * The job stays valid only while the recipe id, FE fee and output are unchanged and each
         * slot still holds at least its reserved count. The recipe must also still allocate the
         * reserved amounts for the same number of copies.
         */
        boolean matches(List<ItemStack> live, EmpowererRecipes.Entry recipe) {
            if (recipe == null || !id.equals(recipe.id()) || fee != recipe.energyFe()
                    || !ItemStack.matches(output, recipe.output())) return false;
            for (int i = 0; i < INPUT_COUNT; i++) { var need = input.get(i);
                if (!need.isEmpty() && (!live.get(i).is(need.getItem()) || live.get(i).getCount() < need.getCount())) return false; }
            return recipe.allocate(input, copies) != null; }
    }

    /**
     * Menu-synced values: 0 auto-export, 1 side mask, 2 progress, 3 duration, 4 effects-off.
     * Indices 2 and 3 are read-only.
     */
    private final ContainerData settings = new ContainerData() {
        @Override public int get(int index) { return switch (index) { case 0 -> autoExport ? 1 : 0;
            case 1 -> outputSides; case 2 -> progress; case 3 -> work == null ? 0 : work.duration();
            case 4 -> effectsDisabled ? 1 : 0; default -> 0; }; }
        // Incoming side masks are trimmed to ALL_SIDES. Toggling effects clears the hide window
        // and forces a client update at once, and unknown indices return before setChanged.
        @Override public void set(int index, int value) { if (index == 0) autoExport = value != 0;
            else if (index == 1) outputSides = value & InfusionOutputSide.ALL_SIDES;
            else if (index == 4) { effectsDisabled = value != 0; hideUntil = 0;
                if (level != null && !level.isClientSide) updateDisplay(true); }
            else return;
            setChanged(); }
        @Override public int getCount() { return 5; }
    };

    public EmpowererBlockEntity(BlockPos pos, BlockState state) { super(ModBlockEntities.AE_EMPOWERER.get(), pos, state); }
    @Override public int getContainerSize() { return SIZE; }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> value) { items = value; }
    @Override protected Component getDefaultName() { return Component.translatable("block.ae2mm.ae_empowerer"); }
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return new EmpowererMenu(id, inventory, this); }
    public ContainerData getSettings() { return settings; }
    public boolean effectsDisabled() { return effectsDisabled; }
    public List<ItemStack> displayedMaterials() { return displayed; }
    /**
     * Slots outside 0–4 accept only cards with speed steps in 6–9, which means the output slot 5
     * takes nothing. Input slots ask the recipe set whether the stack can be used at all.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= INPUT_COUNT) return slot >= UPGRADE && slot < SIZE && TimeCrystalGrowerItems.speedSteps(stack) > 0;
        return EmpowererRecipes.accepts(level, stack); }
    /**
     * Places one card into each empty upgrade slot until the stack's count runs out, and returns
     * how many went in. The passed stack is not shrunk here.
     */
    public int installCards(ItemStack stack) {
        if (TimeCrystalGrowerItems.speedSteps(stack) == 0) return 0;
        int moved = 0;
        for (int i = UPGRADE; i < SIZE && moved < stack.getCount(); i++) {
            if (getItem(i).isEmpty()) { setItem(i, stack.copyWithCount(1)); moved++; } }
        return moved; }

    /**
     * Maps each relative InfusionOutputSide to a world direction using the block's FACING. A face
     * is allowed only if its bit is set in outputSides, and a null side is never allowed.
     */
    private boolean outputAllowed(Direction side) {
        if (side == null) return false;
        var front = getBlockState().getValue(EmpowererBlock.FACING);
        for (var s : InfusionOutputSide.values()) if (s.worldDirection(front) == side)
            return (outputSides & s.mask()) != 0;
        return false; }
    /**
     * Every face exposes the inputs and the output. The direction rules are enforced by the two
     * canXThroughFace checks below.
     */
    @Override public int[] getSlotsForFace(Direction side) {
        return new int[] { 0, 1, 2, 3, 4, OUTPUT }; }
    /**
     * Rejects stacks bigger than the smaller of the container limit and the item limit, as well as
     * the output and upgrade slots.
     */
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot >= 0 && slot < INPUT_COUNT
                && stack.getCount() <= Math.min(getMaxStackSize(), stack.getMaxStackSize())
                && canPlaceItem(slot, stack); }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot == OUTPUT && outputAllowed(side); }
    /**
     * Item-handler view for automation on one side. It covers slots 0–5 only, so upgrade cards
     * cannot be reached, and stack queries return copies.
     */
    public IItemHandler getAutomationInventory(Direction side) {
        return new IItemHandler() {
            @Override public int getSlots() { return INPUT_COUNT + 1; }
            private void check(int slot) { if (slot < 0 || slot >= getSlots()) throw new IndexOutOfBoundsException(slot); }
            @Override public ItemStack getStackInSlot(int slot) { check(slot); return getItem(slot).copy(); }
            @Override public int getSlotLimit(int slot) { check(slot); return getMaxStackSize(); }
            @Override public boolean isItemValid(int slot, ItemStack stack) { check(slot); return slot < INPUT_COUNT && canPlaceItem(slot, stack); }
            @Override public ItemStack insertItem(int slot, ItemStack offered, boolean simulate) {
                if (!isItemValid(slot, offered)) return offered;
                ItemStack present = getItem(slot);
                if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, offered)) return offered;
                // Room is the tighter of the slot and item limits minus what is present. For
                // example, with a limit of 64, 60 present and 10 offered, 4 move and a stack of 6
                // is returned. An overfull slot gives negative room, which Math.max clamps to 0.
                int room = Math.min(getSlotLimit(slot), offered.getMaxStackSize()) - present.getCount();
                int moved = Math.max(0, Math.min(room, offered.getCount()));
                if (!simulate && moved > 0) setItem(slot, offered.copyWithCount(present.getCount() + moved));
                return offered.copyWithCount(offered.getCount() - moved); }
            // Only the output slot gives items, only on a face enabled in outputSides, and at most
            // one item-max-stack per call.
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                check(slot); if (slot != OUTPUT || amount <= 0 || !outputAllowed(side)) return ItemStack.EMPTY;
                ItemStack present = getItem(OUTPUT);
                int moved = Math.min(Math.min(amount, present.getMaxStackSize()), present.getCount());
                return simulate ? present.copyWithCount(moved) : removeItem(OUTPUT, moved); }
        }; }
    /**
     * Tries each enabled side in enum order, stopping once the output is empty. Unloaded neighbour
     * chunks and blocks without an item handler on the facing side are skipped.
     */
    private void pushAdjacent() {
        if (!autoExport || outputSides == 0) return;
        var front = getBlockState().getValue(EmpowererBlock.FACING);
        for (var side : InfusionOutputSide.values()) { if (getItem(OUTPUT).isEmpty()) return;
            if ((outputSides & side.mask()) == 0) continue;
            var face = side.worldDirection(front); var target = worldPosition.relative(face);
            if (!level.hasChunkAt(target)) continue;
            var external = level.getCapability(Capabilities.ItemHandler.BLOCK, target, face.getOpposite());
            if (external == null) continue; var product = getItem(OUTPUT);
            // BulkItemExport.insert returns what was left over. With 32 in the output and 20
            // returned, 12 are removed from slot 5.
            int sent = product.getCount() - BulkItemExport.insert(external, product).getCount();
            if (sent > 0) removeItem(OUTPUT, sent); }
    }

    /**
     * Server-only tick. MachineTime.enter can skip it entirely, and a removed entity or non-server
     * level does nothing.
     */
    public void serverTick() {
        if (!MachineTime.enter(this)) return;
        if (!(level instanceof ServerLevel server) || isRemoved()) return;
        // Charging happens only while the node is active and the store is below capacity, drawing
        // from the grid as this machine's action source.
        boolean active = mainNode.isActive();
        if (active && getAECurrentPower() < CAPACITY_AE)
            mainNode.ifPresent(grid -> DissolutionCharging.charge(energy,
                    FactoryEnergy.source(grid, IActionSource.ofMachine(this))));
        if (level.getGameTime() % 4 == 0) pushAdjacent();
        // A finished craft hides the displayed materials for 3 ticks, forces a client update and
        // sends 100 END_ROD particles from just above the block's centre. Otherwise the display is
        // refreshed only if it changed.
        if (processTick(active) && !effectsDisabled) { hideUntil = level.getGameTime() + 3; updateDisplay(true);
            server.sendParticles(ParticleTypes.END_ROD, worldPosition.getX() + .5, worldPosition.getY() + .59,
                    worldPosition.getZ() + .5, 100, 0, 0, 0, .045); }
        else updateDisplay(false);
    }
    /**
     * Returns true only on the tick a job completes. Every other path leaves energy and items
     * untouched.
     */
    boolean processTick(boolean active) {
        if (!active) return false;
        List<ItemStack> slice = items.subList(0, INPUT_COUNT); var recipe = EmpowererRecipes.find(level, slice);
        // A job that no longer fits the live inputs or the current recipe is dropped with its
        // progress, before any other check.
        if (work != null && !work.matches(slice, recipe)) { work = null; progress = 0; setChanged(); }
        if (recipe == null) return false; var out = getItem(OUTPUT); var result = recipe.output();
        int room = Math.min(getMaxStackSize(), result.getMaxStackSize()) - out.getCount();
        double cost = recipe.energyAe();
        // This first check uses the cost of a single copy. Non-finite or negative costs, too
        // little stored AE, too little output room or a different item already in the output all
        // block the tick.
        if (!Double.isFinite(cost) || cost < 0 || getAECurrentPower() < cost || room < result.getCount()
                || (!out.isEmpty() && !ItemStack.isSameItemSameComponents(out, result))) return false;
        // Speed is the sum of speed steps over all four card slots, and it sets the job's
        // duration.
        if (work == null) { int speed = 0; for (int i = UPGRADE; i < SIZE; i++) speed += TimeCrystalGrowerItems.speedSteps(getItem(i));
            int duration = EmpowererRecipes.duration(speed);
            // Copies start from MachineTime.parallel and are capped by output room. For example, a
            // room of 64 with 16 per craft caps them at 4.
            int copies = Math.min(MachineTime.parallel(recipe.id(), 1, duration), room / result.getCount());
            // Copies drop by one until both the energy for all copies is stored and the recipe can
            // split the inputs for them. With 300 AE at 100 per copy, 4 falls to 3, and if 3
            // cannot be allocated it falls to 2.
            int[] split = null; while (copies > 0) { if (cost * copies > getAECurrentPower()) { copies--; continue; }
                split = recipe.allocate(slice, copies); if (split != null) break; copies--; }
            // The split array holds the per-slot amounts for every copy, and it becomes the
            // reserved input list that Work.matches checks later.
            if (copies <= 0) return false; var reserved = new ArrayList<ItemStack>(INPUT_COUNT);
            for (int i = 0; i < INPUT_COUNT; i++) reserved.add(slice.get(i).copyWithCount(split[i]));
            work = new Work(recipe.id(), List.copyOf(reserved), result.copy(), recipe.energyFe(), duration, copies); }
        // Yield and cost are scaled by the job's copies and checked again each tick, because
        // output room or stored power may have changed since the job started.
        int yielded = result.getCount() * work.copies(); cost *= work.copies();
        if (room < yielded || getAECurrentPower() < cost) return false;
        // MachineTime.advance decides how far progress moves each tick. The job finishes once
        // progress reaches the stored duration.
        progress = MachineTime.advance(work.id(), progress, work.duration());
        if (progress < work.duration()) { setChanged(); return false; }
        // Energy is taken only on completion, not spread over the run.
        if (cost > 0) extractAEPower(cost, Actionable.MODULATE, PowerMultiplier.ONE);
        for (int i = 0; i < INPUT_COUNT; i++) { int consume = work.input().get(i).getCount();
            if (consume > 0) removeItem(i, consume); }
        // Inputs were removed first, using the reserved counts. The output is the recipe's current
        // result stacked on what was already there, and progress then resets so the next tick
        // starts a new job.
        setItem(OUTPUT, result.copyWithCount(out.getCount() + yielded)); MachineTime.completed(work.copies());
        work = null; progress = 0; setChanged(); return true;
    }
    /**
     * Builds the list of distinct input items, each with a count of 1 and compared by item and
     * components. It sends an empty list while effects are off or the hide window is open.
     */
    private void updateDisplay(boolean force) {
        var next = new ArrayList<ItemStack>();
        if (!effectsDisabled && level.getGameTime() >= hideUntil) for (var item : items.subList(0, INPUT_COUNT))
            if (!item.isEmpty() && next.stream().noneMatch(seen -> ItemStack.isSameItemSameComponents(seen, item)))
                next.add(item.copyWithCount(1));
        // A block update goes to clients only when forced or when the list differs, which keeps
        // unchanged ticks from sending packets.
        if (force || !ItemStack.listMatches(displayed, next)) { displayed = List.copyOf(next);
            BlockState blockState = getBlockState();
            level.sendBlockUpdated(worldPosition, blockState, blockState, Block.UPDATE_CLIENTS); }
    }
    private static ListTag writeStacks(List<ItemStack> source, HolderLookup.Provider provider) {
        var tag = new ListTag(); for (var stack : source) tag.add(stack.saveOptional(provider)); return tag; }
    /**
     * Reads at most INPUT_COUNT entries. Empty stacks stay in place so slot positions line up, and
     * handleUpdateTag filters them out afterwards.
     */
    private static List<ItemStack> readStacks(ListTag tag, HolderLookup.Provider provider) {
        var out = new ArrayList<ItemStack>(); for (int i = 0; i < Math.min(INPUT_COUNT, tag.size()); i++)
            out.add(ItemStack.parseOptional(provider, tag.getCompound(i))); return List.copyOf(out); }
    /**
     * Clients receive only the display list and the effects flag, not the inventory or the job.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        var tag = new CompoundTag(); tag.put("Display", writeStacks(displayed, provider));
        tag.putBoolean("EffectsDisabled", effectsDisabled); return tag; }
    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        displayed = readStacks(tag.getList("Display", Tag.TAG_COMPOUND), provider).stream()
                .filter(stack -> !stack.isEmpty()).toList(); effectsDisabled = tag.getBoolean("EffectsDisabled"); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                                       HolderLookup.Provider provider) { handleUpdateTag(packet.getTag(), provider); }

    @Override public IManagedGridNode getMainNode() { return mainNode; }
    @Override public void saveChanges() { setChanged(); }
    @Override public void setOwner(Player owner) { mainNode.setOwningPlayer(owner); }
    public IEnergyStorage getForgeEnergyStorage() { return forgeEnergy; }
    /**
     * Creates the grid node on the first server tick after placement or load, unless it is already
     * ready or the entity was removed in the meantime.
     */
    @Override public void clearRemoved() { super.clearRemoved();
        GridHelper.onFirstTick(this, machine -> { if (!machine.isRemoved() && machine.level != null
                && !machine.level.isClientSide && !machine.mainNode.isReady())
            machine.mainNode.create(machine.level, machine.worldPosition); }); }
    /**
     * The node is destroyed both on removal and on chunk unload, so the grid never keeps a node
     * for a block that is not loaded.
     */
    @Override public void setRemoved() { mainNode.destroy(); super.setRemoved(); }
    @Override public void onChunkUnloaded() { mainNode.destroy(); super.onChunkUnloaded(); }
    @Override public double injectAEPower(double amount, Actionable mode) { return energy.injectAEPower(amount, mode); }
    @Override public double extractAEPower(double amount, Actionable mode, PowerMultiplier pm) {
        return energy.extractAEPower(amount, mode, pm); }
    @Override public double getAECurrentPower() { return energy.getAECurrentPower(); }
    @Override public double getAEMaxPower() { return CAPACITY_AE; }
    @Override public boolean isAEPublicPowerStorage() { return false; }
    @Override public AccessRestriction getPowerFlow() { return energy.getPowerFlow(); }

    /**
     * Stored AE, settings and any running job are saved with the items, so a reload resumes the
     * same job and progress.
     */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider); ContainerHelper.saveAllItems(tag, items, provider);
        tag.putDouble("StoredAE", getAECurrentPower()); tag.putBoolean("AutoExport", autoExport);
        tag.putInt("OutputSides", outputSides); tag.putBoolean("EffectsDisabled", effectsDisabled);
        if (work != null) { var saved = new CompoundTag(); saved.putString("Recipe", work.id().toString());
            saved.put("Input", writeStacks(work.input(), provider));
            // This flag tells loadAdditional that the saved input counts are per-slot reservations
            // rather than one full stack per slot.
            saved.putBoolean("AllocatedInputs", true);
            saved.put("Output", work.output().save(provider));
            saved.putLong("EnergyFE", work.fee()); saved.putInt("Duration", work.duration());
            saved.putInt("Copies", work.copies()); saved.putInt("Progress", progress);
            tag.put("Work", saved); }
        mainNode.saveToNBT(tag); }
    /**
     * Loading resets the job and display first, so a missing or rejected Work tag leaves the
     * machine idle.
     */
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider); items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, provider); energy.load(tag.getDouble("StoredAE"));
        autoExport = tag.getBoolean("AutoExport"); outputSides = tag.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES;
        // hideUntil is cleared because saved game time is not kept, and the display is rebuilt on
        // a later tick.
        effectsDisabled = tag.getBoolean("EffectsDisabled"); hideUntil = 0; displayed = List.of();
        work = null; progress = 0;
        var saved = tag.getCompound("Work"); var id = ResourceLocation.tryParse(saved.getString("Recipe"));
        var input = readStacks(saved.getList("Input", Tag.TAG_COMPOUND), provider);
        var output = ItemStack.parseOptional(provider, saved.getCompound("Output"));
        int duration = saved.getInt("Duration"); long fee = saved.getLong("EnergyFE");
        boolean allocated = saved.getBoolean("AllocatedInputs");
        // Older saves store one full stack per slot instead of the allocated amounts
        if (id != null && input.size() == INPUT_COUNT && (allocated ? input.stream().anyMatch(stack -> !stack.isEmpty())
                : input.stream().noneMatch(ItemStack::isEmpty))
                && !output.isEmpty() && fee >= 0 && duration > 0 && duration <= 80) {
            // Copies are clamped to 1–64, so a missing Copies value loads as 1.
            int copies = Math.clamp(saved.getInt("Copies"), 1, 64);
            // Legacy entries are turned into reservations of one item per copy in each slot.
            if (!allocated) input = input.stream().map(stack -> stack.copyWithCount(copies)).toList();
            work = new Work(id, input, output, fee, duration, copies);
            // Progress is capped one tick short of the duration. For example, a saved progress of
            // 100 with a duration of 40 loads as 39, so a finished job still runs through
            // processTick's checks before it completes.
            progress = Math.clamp(saved.getInt("Progress"), 0, duration - 1); }
        mainNode.loadFromNBT(tag); }
}
