/*
 * Runs an AE2-connected brewing machine as a nine-slot container: four single-item inputs (0-3),
 * three outputs (4-6) and two upgrade-card slots (7-8). Each server tick tops up its own energy
 * buffer from the grid and hands the inventory and buffer to the brewing processor. Every fourth
 * game tick it pushes outputs into neighbouring item handlers on the sides selected in
 * outputSides. The slot rules are enforced in three places: canPlaceItem for menus, the
 * WorldlyContainer face methods, and the automation item handler. Settings, progress and charge
 * reach the menu through the settings data block, and all state is persisted in saveAdditional and
 * loadAdditional.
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
import appeng.api.stacks.AEItemKey;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.automation.BulkItemExport;
import com.zendetor.brewing.BrewingProcessor;
import com.zendetor.brewing.BrewingRecipes;
import com.zendetor.brewing.BrewingUpgrades;
import com.zendetor.dissolution.DissolutionCharging;
import com.zendetor.dissolution.DissolutionEnergyStorage;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationHost;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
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
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public final class AEBrewingBlockEntity extends BaseContainerBlockEntity
        implements IGridConnectedBlockEntity, IAEPowerStorage, WorldlyContainer,
        MultiplicationHost, MachineTime.Target {
    private final MachineTime.State machineTime = new MachineTime.State();

    @Override
    public MachineTime.State machineTime() { return machineTime; }

    private final MultiplicationUpgrade multiplicationUpgrade = new MultiplicationUpgrade(this);

    public static final int INPUT_COUNT = 4;
    public static final int OUTPUT_START = 4;
    public static final int UPGRADE_START = 7;
    public static final int SIZE = 9;
    /**
     * Used only by the display tank, which always reports this amount of water.
     */
    public static final int WATER_CAPACITY = 8_000;

    @Override
    public MultiplicationUpgrade multiplicationUpgrade() { return multiplicationUpgrade; }

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private boolean autoExport;
    private int outputSides;
    private final BrewingProcessor processing = new BrewingProcessor();
    private final DissolutionEnergyStorage energy = new DissolutionEnergyStorage(this::setChanged);
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    /**
     * The grid node is exposed on all six sides, needs a channel, draws no idle power, and
     * registers this block entity as its IAEPowerStorage service through the delegating power
     * methods below.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true).setFlags(GridFlags.REQUIRE_CHANNEL).setTagName("MainNode")
            .setIdlePowerUsage(0)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setVisualRepresentation(ModBlocks.AE_BREWING.get())
            .addService(IAEPowerStorage.class, this);
    /**
     * Five values synced to the menu: 0 auto-export flag, 1 output side mask, 2 elapsed ticks, 3
     * brew duration, 4 charge percent. Only indexes 0 and 1 can be written.
     */
    private final ContainerData settings = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> autoExport ? 1 : 0;
                case 1 -> outputSides;
                case 2 -> processing.ticks();
                case 3 -> processing.duration();
                // The percentage is truncated to a whole number: 2,500 of 10,000 AE gives 25.
                case 4 -> (int) (100 * getAECurrentPower() / getAEMaxPower());
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> autoExport = value != 0;
                // one bit per side, six sides
                case 1 -> outputSides = value & InfusionOutputSide.ALL_SIDES;
                // Read-only indexes return early, so writing to them never marks the block
                // changed.
                default -> { return; }
            }
            setChanged();
        }

        @Override
        public int getCount() { return 5; }
    };

    public AEBrewingBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_BREWING.get(), pos, state);
    }

    @Override
    public int getContainerSize() { return SIZE; }

    @Override
    protected NonNullList<ItemStack> getItems() { return items; }

    @Override
    protected void setItems(NonNullList<ItemStack> value) { items = value; }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.ae2mm.ae_brewing");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new AEBrewingMenu(id, inventory, this);
    }

    public ContainerData getSettings() { return settings; }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Upgrade slots use the card rules. Input and output slots ask the recipe table, which
        // needs a level, so nothing can be placed before the entity is in a world.
        return slot >= UPGRADE_START
                ? BrewingUpgrades.accepts(this, slot, stack)
                : level != null && BrewingRecipes.accepts(level, slot, stack);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public void clearContent() {
        super.clearContent();
        // Clearing the items also abandons the current brew and discards any item the processor
        // was holding to return, so nothing reappears after a clear.
        processing.reset();
        processing.takePendingReturn();
        setChanged();
    }

    /**
     * Copies cards from the offered stack into the first upgrade slot that accepts them and is
     * either empty or holds the same item and components. The offered stack is not shrunk; the
     * caller must remove the returned count. At most one slot is filled per call, and client-side
     * calls or non-card stacks insert nothing.
     */
    public int installUpgradeCards(ItemStack offered) {
        if (level == null || level.isClientSide || !BrewingUpgrades.isCard(offered)) return 0;
        for (int slot = UPGRADE_START; slot < SIZE; slot++) {
            if (!BrewingUpgrades.accepts(this, slot, offered)) continue;
            var present = getItem(slot);
            if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, offered)) continue;
            // A slot holds at most 4, or the card's own stack limit if that is lower. With 3
            // present and 5 offered, min(5, 4 - 3) inserts 1 and the slot becomes 4.
            int inserted = Math.min(offered.getCount(),
                    Math.max(0, Math.min(4, offered.getMaxStackSize()) - present.getCount()));
            if (inserted <= 0) continue;
            setItem(slot, offered.copyWithCount(present.getCount() + inserted));
            return inserted;
        }
        return 0;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Every face exposes the inputs and outputs but never the upgrade slots.
        return new int[] {0, 1, 2, 3, OUTPUT_START, OUTPUT_START + 1, OUTPUT_START + 2};
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Sided inserts go only into an empty input slot and only one item at a time, matching the
        // single-item input limit.
        return slot >= 0 && slot < INPUT_COUNT && stack.getCount() == 1
                && getItem(slot).isEmpty() && canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Only output slots can be pulled from; the stack and side are ignored.
        return slot >= OUTPUT_START && slot < UPGRADE_START;
    }

    /**
     * Capability view over slots 0-6 that mirrors the sided rules. Upgrade slots have no index
     * here, so they cannot be reached through it.
     */
    private final IItemHandler automation = new IItemHandler() {
        private void check(int slot) {
            if (slot < 0 || slot >= UPGRADE_START) throw new IndexOutOfBoundsException(slot);
        }

        @Override
        public int getSlots() { return UPGRADE_START; }

        @Override
        public ItemStack getStackInSlot(int slot) {
            check(slot);
            // Returns a copy, so editing the returned stack cannot change the slot.
            return getItem(slot).copy();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            check(slot);
            return slot < INPUT_COUNT && canPlaceItem(slot, stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            check(slot);
            return slot < INPUT_COUNT ? 1 : 64;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            check(slot);
            // An occupied or invalid slot returns the whole stack unchanged. Otherwise exactly one
            // item is taken, so offering 16 returns 15, whether simulated or not.
            if (stack.isEmpty() || !isItemValid(slot, stack) || !getItem(slot).isEmpty()) return stack;
            if (!simulate) setItem(slot, stack.copyWithCount(1));
            return stack.copyWithCount(stack.getCount() - 1);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            check(slot);
            // Passing a null side works because canTakeItemThroughFace looks only at the slot
            // index.
            if (amount <= 0 || !canTakeItemThroughFace(slot, getItem(slot), null)) return ItemStack.EMPTY;
            // Limits the request to what the slot holds: asking for 64 from a slot of 16 yields
            // 16.
            amount = Math.min(amount, Math.min(getItem(slot).getCount(), getItem(slot).getMaxStackSize()));
            return simulate ? getItem(slot).copyWithCount(amount) : removeItem(slot, amount);
        }
    };

    public IItemHandler getAutomationInventory() { return automation; }

    // Read-only tank that always shows a full water supply
    private final IFluidHandler waterDisplay = new IFluidHandler() {
        private void check(int tank) { if (tank != 0) throw new IndexOutOfBoundsException(tank); }
        @Override public int getTanks() { return 1; }
        @Override public FluidStack getFluidInTank(int tank) {
            check(tank);
            // A new stack is built on every call, so a caller that shrinks the returned stack does
            // not affect later reads.
            return new FluidStack(Fluids.WATER, WATER_CAPACITY);
        }
        @Override public int getTankCapacity(int tank) { check(tank); return WATER_CAPACITY; }
        @Override public boolean isFluidValid(int tank, FluidStack stack) { check(tank); return false; }
        @Override public int fill(FluidStack stack, FluidAction action) { return 0; }
        @Override public FluidStack drain(FluidStack stack, FluidAction action) { return FluidStack.EMPTY; }
        @Override public FluidStack drain(int amount, FluidAction action) { return FluidStack.EMPTY; }
    };

    public IFluidHandler getWaterDisplay() { return waterDisplay; }

    private void pushAdjacent() {
        // Nothing moves while auto-export is off or no side is selected.
        if (!autoExport || outputSides == 0) return;
        // Sides are stored relative to the block's facing and converted to world directions here,
        // so the chosen sides follow the front when the block is rotated.
        Direction front = getBlockState().getValue(AEBrewingBlock.FACING);
        for (var side : InfusionOutputSide.values()) {
            if ((outputSides & side.mask()) == 0) continue;
            Direction direction = side.worldDirection(front);
            BlockPos pos = worldPosition.relative(direction);
            // Neighbours in unloaded chunks are skipped rather than loaded.
            if (!level.hasChunkAt(pos)) continue;
            // The neighbour is asked for the handler on its face that points back at this block.
            IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, direction.getOpposite());
            if (target == null) continue;
            for (int slot = OUTPUT_START; slot < UPGRADE_START; slot++) {
                if (getItem(slot).isEmpty()) continue;
                ItemStack rest = BulkItemExport.insert(target, getItem(slot));
                // The slot is written back only when something was accepted, so a full neighbour
                // does not mark the block changed on every push.
                if (rest.getCount() < getItem(slot).getCount()) setItem(slot, rest);
            }
        }
    }

    /**
     * Hands out the item the processor set aside for return, if any, and marks the block changed
     * when there is one.
     */
    public ItemStack takePendingReturn() {
        var result = processing.takePendingReturn();
        if (!result.isEmpty()) setChanged();
        return result;
    }

    /**
     * Callback for the processor. It inserts the stack into the grid's storage as this machine and
     * returns how many items were accepted, or 0 when the stack is empty or the node is inactive.
     * The action decides whether the insert is only simulated.
     */
    private long insertReturn(ItemStack stack, Actionable action) {
        if (stack.isEmpty() || !mainNode.isActive()) return 0;
        // A one-element array is used because the lambda cannot assign to a local variable.
        long[] accepted = new long[] {0};
        mainNode.ifPresent(grid -> accepted[0] = grid.getStorageService().getInventory().insert(
                AEItemKey.of(stack), stack.getCount(), action, IActionSource.ofMachine(this)));
        return accepted[0];
    }

    public void serverTick() {
        // The MachineTime and multiplication gates run first, and either one can end the tick
        // before any work is done.
        if (!MachineTime.enter(this)) return;
        if (!multiplicationUpgrade.tick()) return;
        if (level == null || level.isClientSide) return;
        // Charges the internal buffer from grid energy only while the node is active and the
        // buffer is not full.
        if (mainNode.isActive() && getAECurrentPower() < getAEMaxPower())
            mainNode.ifPresent(grid -> DissolutionCharging.charge(energy,
                    FactoryEnergy.source(grid, IActionSource.ofMachine(this))));
        // Brew duration is read from the installed upgrades on every tick, and finished returns go
        // to the grid through insertReturn.
        processing.tick(this, energy, level.potionBrewing(), level, mainNode.isActive(),
                BrewingUpgrades.duration(this), this::insertReturn);
        // Exports run on one game tick in four.
        if (level.getGameTime() % 4 == 0) pushAdjacent();
    }

    @Override
    public IManagedGridNode getMainNode() { return mainNode; }

    @Override
    public void saveChanges() { setChanged(); }

    @Override
    public void setOwner(Player player) { mainNode.setOwningPlayer(player); }

    public IEnergyStorage getForgeEnergyStorage() { return forgeEnergy; }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // Node creation waits for the first tick, when the level is set. The checks skip removed
        // entities, the client side and a node that already exists.
        GridHelper.onFirstTick(this, machine -> {
            if (machine.isRemoved() || machine.level == null || machine.level.isClientSide
                    || machine.mainNode.isReady()) return;
            machine.mainNode.create(machine.level, machine.worldPosition);
        });
    }

    @Override
    public void setRemoved() {
        // The node is destroyed both on removal and on chunk unload, so it leaves the grid in
        // either case.
        mainNode.destroy();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        mainNode.destroy();
        super.onChunkUnloaded();
    }

    @Override public double injectAEPower(double amount, Actionable mode) { return energy.injectAEPower(amount, mode); }
    @Override public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        return energy.extractAEPower(amount, mode, multiplier);
    }
    @Override public double getAECurrentPower() { return energy.getAECurrentPower(); }
    @Override public double getAEMaxPower() { return energy.getAEMaxPower(); }
    /**
     * The stored energy belongs to this machine and is not offered to the grid as public power
     * storage.
     */
    @Override public boolean isAEPublicPowerStorage() { return false; }
    @Override public AccessRestriction getPowerFlow() { return energy.getPowerFlow(); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        multiplicationUpgrade.save(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.put("BrewingWork", processing.save(registries));
        tag.putBoolean("AutoExport", autoExport);
        tag.putInt("OutputSides", outputSides);
        // Stored energy is saved as a plain double and restored through energy.load.
        tag.putDouble("StoredAE", getAECurrentPower());
        mainNode.saveToNBT(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        multiplicationUpgrade.load(tag, registries);
        // Starts from a fresh empty list, so slots missing from the tag load as empty instead of
        // keeping their old stacks.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        processing.load(tag.getCompound("BrewingWork"), registries);
        autoExport = tag.getBoolean("AutoExport");
        // Masked to the six side bits, the same way the settings setter masks it.
        outputSides = tag.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES;
        energy.load(tag.getDouble("StoredAE"));
        mainNode.loadFromNBT(tag);
    }
}
