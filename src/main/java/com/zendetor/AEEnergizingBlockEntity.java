/*
 * Runs an energizing machine as a block entity that joins an AE2 grid, keeps its own AE power
 * store, and turns material stacks into output using rods and upgrade cards in its 27-slot
 * inventory. Each server tick passes the MachineTime and multiplication-upgrade gates, then
 * charges from the grid, advances the EnergizingProcessor, pushes output to neighbours every
 * fourth tick and resyncs the material display. Rod slots feed the energy capacity, so every rod
 * change clamps the stored energy. Clients receive only a one-per-slot snapshot of the material
 * slots, never the real inventory or energy.
 */
package com.zendetor;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.config.PowerUnit;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.api.networking.security.IActionSource;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.automation.BulkItemExport;
import com.zendetor.dissolution.DissolutionCharging;
import com.zendetor.energizing.EnergizingEnergy;
import com.zendetor.energizing.EnergizingProcessor;
import com.zendetor.energizing.EnergizingRecipes;
import com.zendetor.energizing.EnergizingUpgrades;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationHost;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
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

public final class AEEnergizingBlockEntity extends BaseContainerBlockEntity
        implements IGridConnectedBlockEntity, IAEPowerStorage, WorldlyContainer, MultiplicationHost, MachineTime.Target {
    /**
     * serverTick hands this state to MachineTime.enter first and returns early when the call
     * reports false.
     */
    private final MachineTime.State machineTime = new MachineTime.State();

    @Override public MachineTime.State machineTime() { return machineTime; }
    private final MultiplicationUpgrade multiplicationUpgrade = new MultiplicationUpgrade(this);
    // Slots 0-15 hold rods, 16-24 materials, 25 the output and 26 the upgrade card.
    public static final int INPUT_COUNT = 9;
    public static final int OUTPUT_START = 25;
    public static final int UPGRADE_START = 26;
    public static final int SIZE = 27;
    @Override public MultiplicationUpgrade multiplicationUpgrade() { return multiplicationUpgrade; }

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * On the server this is the last snapshot sent to clients; on the client it is filled from the
     * update tag. Each entry has a count of at most one.
     */
    private NonNullList<ItemStack> displayedInputs = NonNullList.withSize(INPUT_COUNT, ItemStack.EMPTY);
    private boolean autoExport;
    /**
     * Bitmask of InfusionOutputSide masks, always ANDed with ALL_SIDES when set from the menu or
     * loaded.
     */
    private int outputSides;
    private final EnergizingProcessor processing = new EnergizingProcessor();
    /**
     * Capacity comes from a supplier that converts the FE capacity of
     * EnergizingRecipes.totals(this) into AE, so it follows the current inventory. That is why
     * writes and removals in rod slots call clamp.
     */
    private final EnergizingEnergy energy = new EnergizingEnergy(
            () -> PowerUnit.FE.convertTo(PowerUnit.AE, EnergizingRecipes.totals(this).capacity()),
            this::setChanged);
    /**
     * Wraps the same EnergizingEnergy, so the FE view and the AE methods below share one store.
     */
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    /**
     * The node needs a channel, draws no idle power, connects on all six faces and registers this
     * block entity as its IAEPowerStorage service.
     */
    private final IManagedGridNode mainNode = GridHelper
            .createManagedNode(this, BlockEntityNodeListener.INSTANCE).setInWorldNode(true)
            .setFlags(GridFlags.REQUIRE_CHANNEL).setTagName("MainNode").setIdlePowerUsage(0.0)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setVisualRepresentation(ModBlocks.AE_ENERGIZING_ORB.get())
            .addService(IAEPowerStorage.class, this);

    /**
     * Menu sync values: 0 auto-export flag, 1 side mask, 2 progress, 3 the fixed value 10_000, 4
     * charge percent. For example 2500 of 10000 AE gives (int)(100 * 0.25) = 25, and a zero
     * maximum gives 0 instead of dividing by zero.
     */
    private final ContainerData settings = new ContainerData() {
        @Override public int get(int index) {
            return switch (index) {
                case 0 -> autoExport ? 1 : 0;
                case 1 -> outputSides;
                case 2 -> processing.progress();
                case 3 -> 10_000;
                case 4 -> getAEMaxPower() > 0 ? (int) (100 * getAECurrentPower() / getAEMaxPower()) : 0;
                default -> 0;
            };
        }
        // Only indices 0 and 1 are writable; any other index returns before setChanged.
        @Override public void set(int index, int value) {
            if (index == 0) autoExport = value != 0;
            else if (index == 1) outputSides = value & InfusionOutputSide.ALL_SIDES;
            else return;
            setChanged();
        }
        @Override public int getCount() { return 5; }
    };

    public AEEnergizingBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_ENERGIZING_ORB.get(), pos, state);
    }

    @Override public int getContainerSize() { return SIZE; }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> value) { items = value; }
    @Override protected Component getDefaultName() {
        return Component.translatable("block.ae2mm.ae_energizing_orb");
    }
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new AEEnergizingMenu(id, inventory, this);
    }
    public ContainerData getSettings() { return settings; }

    /**
     * The output slot matches none of the branches, so nothing can be placed there. Material
     * checks need a level, so they fail before the block entity is in a world.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < 16) return EnergizingRecipes.rod(stack);
        if (slot >= 16 && slot < OUTPUT_START)
            return level != null && EnergizingRecipes.material(level, stack);
        return slot == UPGRADE_START && EnergizingUpgrades.isCard(stack);
    }

    /**
     * Clamps after rod changes because removing rods can lower the capacity below the stored
     * energy.
     */
    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack); if (slot < 16) energy.clamp(); setChanged();
    }

    /**
     * Also clamps energy and resets processing, since the rods and materials it depended on are
     * gone.
     */
    @Override public void clearContent() {
        super.clearContent();
        energy.clamp();
        processing.reset();
        setChanged();
    }

    /**
     * Works only on the server and never changes the offered stack; it returns how many cards it
     * took, so the caller must shrink the stack. A slot holds at most four, or fewer if the item
     * stacks lower. Example: 3 present and 5 offered give room 1, the slot becomes 4 and the
     * method returns 1.
     */
    public int installUpgradeCards(ItemStack offered) {
        if (level == null || level.isClientSide || !EnergizingUpgrades.isCard(offered)) return 0;
        for (int slot = UPGRADE_START; slot < SIZE; slot++) {
            if (!EnergizingUpgrades.accepts(this, slot, offered)) continue;
            ItemStack present = getItem(slot);
            if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, offered)) continue;
            int room = Math.max(0, Math.min(4, offered.getMaxStackSize()) - present.getCount());
            int count = Math.min(offered.getCount(), room);
            if (count > 0) {
                setItem(slot, offered.copyWithCount(present.getCount() + count));
                return count;
            }
        }
        return 0;
    }

    /**
     * Every face exposes the same ten slots: materials 16-24 then output 25. Rods and the upgrade
     * card are not reachable through faces.
     */
    @Override public int[] getSlotsForFace(Direction side) {
        int[] slots = new int[INPUT_COUNT + 1];
        for (int i = 0; i < INPUT_COUNT; i++) slots[i] = 16 + i;
        slots[INPUT_COUNT] = OUTPUT_START;
        return slots;
    }

    /**
     * Faces may insert only into material slots and extract only from the output slot.
     */
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot >= 16 && slot < OUTPUT_START && canPlaceItem(slot, stack);
    }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot == OUTPUT_START;
    }

    /**
     * Handler index i maps to container slot 16 + i, so index 9 is the output. Any other index
     * throws from map.
     */
    private final IItemHandler automation = new IItemHandler() {
        // Exposes the material slots followed by the output slot.
        private int map(int slot) {
            if (slot >= 0 && slot < INPUT_COUNT + 1) return 16 + slot;
            throw new IndexOutOfBoundsException(slot);
        }
        @Override public int getSlots() { return INPUT_COUNT + 1; }
        // Returns a copy so callers cannot change the stored stack.
        @Override public ItemStack getStackInSlot(int slot) { return getItem(map(slot)).copy(); }
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return map(slot) < OUTPUT_START && canPlaceItem(map(slot), stack);
        }
        // map is called only to throw on a bad index.
        @Override public int getSlotLimit(int slot) { map(slot); return 64; }
        // Returns the part that did not fit. Example: 60 present, a 64-stack item, 10 offered
        // gives room 4; the slot becomes 64 and 6 come back. Simulation computes the same
        // remainder without writing.
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            int target = map(slot);
            if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
            ItemStack present = getItem(target);
            if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, stack)) return stack;
            int room = Math.max(0, Math.min(64, stack.getMaxStackSize()) - present.getCount());
            int count = Math.min(stack.getCount(), room);
            if (count > 0 && !simulate) setItem(target, stack.copyWithCount(present.getCount() + count));
            return stack.copyWithCount(stack.getCount() - count);
        }
        // Only the output slot yields items, limited by the amount present and the item's max
        // stack size. A simulated extraction returns a copy and leaves the slot unchanged.
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            int target = map(slot);
            if (target != OUTPUT_START || amount <= 0) return ItemStack.EMPTY;
            int count = Math.min(amount, Math.min(getItem(target).getCount(), getItem(target).getMaxStackSize()));
            return simulate ? getItem(target).copyWithCount(count) : removeItem(target, count);
        }
    };

    public IItemHandler getAutomationInventory() { return automation; }

    /**
     * Both removal paths clamp energy for the same rod reason as setItem.
     */
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack stack = super.removeItem(slot, count); if (slot < 16) energy.clamp(); return stack;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = super.removeItemNoUpdate(slot); if (slot < 16) energy.clamp(); return stack;
    }

    /**
     * Does nothing unless auto-export is on, at least one side is selected and the output holds
     * items. Sides are relative to the block's FACING, and unloaded neighbour chunks are skipped
     * so the scan never loads them.
     */
    private void pushAdjacent() {
        if (!autoExport || outputSides == 0 || getItem(OUTPUT_START).isEmpty()) return;
        Direction front = getBlockState().getValue(AEEnergizingBlock.FACING);
        for (InfusionOutputSide side : InfusionOutputSide.values()) {
            if ((outputSides & side.mask()) == 0) continue;
            Direction direction = side.worldDirection(front);
            BlockPos pos = worldPosition.relative(direction);
            if (!level.hasChunkAt(pos)) continue;
            // Asks for the neighbour's handler on the face that points back at this block.
            IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, direction.getOpposite());
            if (target == null) continue;
            // The range covers only the output slot. The slot is rewritten only when the neighbour
            // accepted something.
            for (int slot = OUTPUT_START; slot < UPGRADE_START; slot++) {
                if (getItem(slot).isEmpty()) continue;
                ItemStack rest = BulkItemExport.insert(target, getItem(slot));
                if (rest.getCount() < getItem(slot).getCount()) setItem(slot, rest);
            }
        }
    }

    /**
     * Copies each material slot at count one; empty slots stay empty.
     */
    private NonNullList<ItemStack> materialDisplaySnapshot() {
        NonNullList<ItemStack> snapshot = NonNullList.withSize(INPUT_COUNT, ItemStack.EMPTY);
        for (int i = 0; i < snapshot.size(); i++) snapshot.set(i, getItem(16 + i).copyWithCount(1));
        return snapshot;
    }

    public List<ItemStack> getDisplayedMaterials() {
        return displayedInputs.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy).toList();
    }

    /**
     * Compares item and components, not counts, so count changes alone send no packet. On the
     * first differing slot the whole snapshot is replaced and one block update goes to clients.
     */
    private void syncDisplayedInputs() {
        for (int slot = 0; slot < INPUT_COUNT; slot++) {
            ItemStack input = getItem(16 + slot);
            ItemStack displayed = displayedInputs.get(slot);
            if (input.isEmpty() ? !displayed.isEmpty()
                    : !ItemStack.isSameItemSameComponents(input, displayed)) {
                displayedInputs = materialDisplaySnapshot();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
                return;
            }
        }
    }

    /**
     * The update tag carries only the material display, so clients never receive inventory, energy
     * or progress through it.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        CompoundTag display = new CompoundTag();
        ContainerHelper.saveAllItems(display, materialDisplaySnapshot(), lookup);
        tag.put("DisplayedInputs", display);
        return tag;
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Starts from a fresh empty list because saveAllItems omits empty slots; entries missing from
     * the tag must become empty.
     */
    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookup) {
        displayedInputs = NonNullList.withSize(INPUT_COUNT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag.getCompound("DisplayedInputs"), displayedInputs, lookup);
    }

    @Override public void onDataPacket(Connection connection,
            ClientboundBlockEntityDataPacket packet, HolderLookup.Provider lookup) {
        handleUpdateTag(packet.getTag(), lookup);
    }

    /**
     * The two gates run before the client check, so they also run on a client-side call.
     */
    public void serverTick() {
        if (!MachineTime.enter(this)) return;
        if (!multiplicationUpgrade.tick()) return;
        if (level == null || level.isClientSide) return;
        // Clamps each tick in case the capacity fell since the last tick.
        energy.clamp();
        boolean active = mainNode.isActive();
        // Charging pulls from the grid only while the node is active and the store is below its
        // maximum.
        if (active && getAECurrentPower() < getAEMaxPower())
            mainNode.ifPresent(grid -> DissolutionCharging.charge(energy,
                    FactoryEnergy.source(grid, IActionSource.ofMachine(this))));
        boolean hasMaterials = false;
        for (int slot = 0; slot < INPUT_COUNT; slot++) if (!getItem(16 + slot).isEmpty()) { hasMaterials = true; break; }
        // With no materials the processor gets onEmpty; otherwise it ticks when the node is active
        // or work is already in progress.
        if (!hasMaterials) processing.onEmpty(this);
        else if (active || processing.hasWork()) {
            // The product is capped at Long.MAX_VALUE before the cast. An inactive node gets rate
            // 0, so existing work can still be ticked with active false.
            long rate = active
                    ? (long) Math.min((double) Long.MAX_VALUE,
                            EnergizingRecipes.totals(this).rate() * EnergizingUpgrades.multiplier(this))
                    : 0L;
            if (rate > 0L || processing.hasWork())
                processing.tick(this, energy, EnergizingRecipes.all(level), active, rate);
        }
        // Pushes output to neighbours on every fourth game tick.
        if (level.getGameTime() % 4 == 0) pushAdjacent();
        syncDisplayedInputs();
    }

    @Override public IManagedGridNode getMainNode() { return mainNode; }
    public void saveChanges() { setChanged(); }
    @Override public void setOwner(Player player) { mainNode.setOwningPlayer(player); }
    public IEnergyStorage getForgeEnergyStorage() { return forgeEnergy; }

    /**
     * Defers node creation to the first tick, and skips it if the block entity was removed, is on
     * the client or already has a ready node.
     */
    @Override
    public void clearRemoved() {
        super.clearRemoved();
        GridHelper.onFirstTick(this, machine -> {
            if (!machine.isRemoved() && machine.level != null && !machine.level.isClientSide
                    && !machine.mainNode.isReady())
                machine.mainNode.create(machine.level, machine.worldPosition);
        });
    }

    /**
     * Destroys the grid node on removal and on chunk unload before the superclass call.
     */
    @Override public void setRemoved() { mainNode.destroy(); super.setRemoved(); }
    @Override public void onChunkUnloaded() { mainNode.destroy(); super.onChunkUnloaded(); }

    @Override public double injectAEPower(double amount, Actionable mode) {
        return energy.injectAEPower(amount, mode);
    }
    @Override public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        return energy.extractAEPower(amount, mode, multiplier);
    }
    @Override public double getAECurrentPower() { return energy.getAECurrentPower(); }
    @Override public double getAEMaxPower() { return energy.getAEMaxPower(); }
    /**
     * False, so the grid does not treat this store as public storage.
     */
    @Override public boolean isAEPublicPowerStorage() { return false; }
    @Override public AccessRestriction getPowerFlow() { return energy.getPowerFlow(); }

    /**
     * Stores energy as a plain double next to the inventory, processor work, export settings and
     * grid node data.
     */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        multiplicationUpgrade.save(tag, lookup);
        ContainerHelper.saveAllItems(tag, items, lookup);
        tag.put("EnergizingWork", processing.save(lookup));
        tag.putBoolean("AutoExport", autoExport);
        tag.putInt("OutputSides", outputSides);
        tag.putDouble("StoredAE", getAECurrentPower());
        mainNode.saveToNBT(tag);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        multiplicationUpgrade.load(tag, lookup);
        // Rebuilds a fresh list before loading, because empty slots are not saved and old stacks
        // would otherwise remain.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, lookup);
        processing.load(tag.getCompound("EnergizingWork"), lookup);
        autoExport = tag.getBoolean("AutoExport");
        outputSides = tag.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES;
        energy.load(tag.getDouble("StoredAE"));
        mainNode.loadFromNBT(tag);
    }

}
