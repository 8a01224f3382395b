/*
 * Runs fluid-laser recipes into three output tanks, using power from an AE2 grid that is held in
 * an internal AE buffer. serverTick drives each cycle: it passes the MachineTime and
 * multiplication-upgrade gates and tops up the buffer from the grid. Every fourth game tick it
 * pushes tank contents to neighbours, then lets FluidLaserProcessor advance, which calls back
 * powered and commit to pay power and merge outputs into the tanks. From outside, the tanks can
 * only be drained, through configured output sides, while GUI tank views ignore the side
 * configuration. The grid node is created on the first tick, destroyed on removal or chunk unload,
 * and all state persists to NBT.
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

import com.zendetor.dissolution.DissolutionCharging;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.laser.FluidLaserEnergyStorage;
import com.zendetor.laser.FluidLaserProcessor;
import com.zendetor.laser.FluidLaserRecipes;
import com.zendetor.laser.FluidLaserSlots;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationHost;
import com.zendetor.production.MultiplicationOutputs;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.EnumSet;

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

public final class FluidLaserBaseBlockEntity extends BaseContainerBlockEntity
        implements IGridConnectedBlockEntity, IAEPowerStorage, WorldlyContainer, FluidLaserProcessor.Host, MultiplicationHost, MachineTime.Target {
    /**
     * Per-machine timing state; serverTick stops early unless MachineTime.enter accepts this
     * entity.
     */
    private final MachineTime.State machineTime = new MachineTime.State();

    @Override
    public MachineTime.State machineTime() {
        return machineTime;
    }
    /**
     * Built with this entity as host; it gates serverTick, is passed to MultiplicationOutputs in
     * commit, and is saved and loaded before everything else.
     */
    private final MultiplicationUpgrade multiplicationUpgrade = new MultiplicationUpgrade(this);

    @Override
    public MultiplicationUpgrade multiplicationUpgrade() {
        return multiplicationUpgrade;
    }
    /**
     * Not final because setItems and loadAdditional replace the whole list.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(FluidLaserSlots.SIZE, ItemStack.EMPTY);
    /**
     * Three output tanks whose indices match the outputs array in commit. Entries are replaced in
     * commit and load, but take and pushAdjacent shrink them in place.
     */
    private final FluidStack[] fluids = {FluidStack.EMPTY, FluidStack.EMPTY, FluidStack.EMPTY};
    private boolean autoExport;
    /**
     * Bitmask of InfusionOutputSide masks, clipped to ALL_SIDES both when the menu writes it and
     * on load.
     */
    private int outputSides;
    private final FluidLaserProcessor processing = new FluidLaserProcessor();
    /**
     * The callback marks the entity dirty whenever the buffer changes.
     */
    private final FluidLaserEnergyStorage energy = new FluidLaserEnergyStorage(this::setChanged);
    /**
     * Forge-energy view over the same buffer, handed out by getForgeEnergyStorage.
     */
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    /**
     * Needs a channel, connects on every side and registers this entity as an IAEPowerStorage
     * service; idle usage is zero.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0.0D)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setVisualRepresentation(ModBlocks.AE_FLUID_LASER_BASE.get())
            .addService(IAEPowerStorage.class, this);
    /**
     * Menu sync layout: 0 auto-export, 1 output sides, 2..13 tank data, 14 progress ticks, 15
     * duration, 16 power percent; only 0 and 1 are writable.
     */
    private final ContainerData settings = new ContainerData() {
        @Override
        public int get(int index) {
            // Indices 2..13: per tank, fluid id and amount, each split into two 16-bit halves.
            if (index >= 2 && index < 14) {
                // Four slots per tank: index 9 gives (9-2)/4 = tank 1 and local 3, which is the
                // amount's high half.
                FluidStack fluid = fluids[(index - 2) / 4];
                int local = (index - 2) % 4;
                int part = local < 2 ? BuiltInRegistries.FLUID.getId(fluid.getFluid()) : fluid.getAmount();
                // Multiplication binds tighter than the shift, so the shift is 0 or 16. An amount
                // of 70000 syncs as 4464 in the low half and 1 in the high half.
                return (part >>> 16 * (local % 2)) & 0xffff;
            }
            return switch (index) {
                case 0 -> autoExport ? 1 : 0;
                case 1 -> outputSides;
                case 14 -> processing.ticks();
                case 15 -> processing.duration();
                // Rounded down, so 1500 of 4000 AE gives 37.
                case 16 -> (int) Math.floor(100.0 * getAECurrentPower() / getAEMaxPower());
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Writes to any other index are ignored and do not mark the entity dirty.
            if (index == 0) {
                autoExport = value != 0;
            } else if (index == 1) {
                outputSides = value & InfusionOutputSide.ALL_SIDES;
            } else return;
            setChanged();
        }

        @Override
        public int getCount() {
            return 17;
        }
    };

    public FluidLaserBaseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_FLUID_LASER_BASE.get(), pos, state);
    }

    @Override
    public int getContainerSize() {
        return FluidLaserSlots.SIZE;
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
        return Component.translatable("block.ae2mm.ae_fluid_laser_base");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new FluidLaserBaseMenu(id, inventory, this);
    }

    public ContainerData getSettings() {
        return settings;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return FluidLaserSlots.accepts(this, slot, stack);
    }

    @Override
    public int getMaxStackSize(){
        // Caps every slot at 36; the per-stack overload takes the smaller of 36 and the item's own
        // limit, so a 16-stack item stays at 16.
        return 36;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // No clamping happens here; the stack is stored as given.
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public void clearContent() {
        super.clearContent();
        setChanged();
    }

    /**
     * Server-only. Picks the first upgrade slot that accepts the item and is empty or holds the
     * same item with the same components, and returns how many it added. With a limit of 8, 3
     * present and 10 offered, it adds min(10, 8-3) = 5. The offered stack itself is not changed.
     */
    public int installUpgradeCards(ItemStack offered) {
        if (level == null || level.isClientSide) return 0;
        for (int i = FluidLaserSlots.UPGRADE; i < FluidLaserSlots.SIZE; i++) {
            if (!canPlaceItem(i, offered)) continue;
            ItemStack present = getItem(i);
            if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, offered)) continue;
            int space = FluidLaserSlots.limit(i, offered);
            int count = Math.min(offered.getCount(),
                    Math.min(offered.getMaxStackSize(), space) - present.getCount());
            if (count <= 0) continue;
            setItem(i, offered.copyWithCount(present.getCount() + count));
            return count;
        }
        return 0;
    }

    private boolean outputEnabled(Direction direction) {
        // A null side counts as enabled when any output side is configured.
        if (direction == null) return outputSides != 0;
        Direction front = getBlockState().getValue(FluidLaserBaseBlock.FACING);
        // Maps each relative side through the block's FACING, so the same mask follows the block's
        // rotation; a direction with no matching side is disabled.
        for (InfusionOutputSide side : InfusionOutputSide.values()) {
            if (side.worldDirection(front) == direction) return (outputSides & side.mask()) != 0;
        }
        return false;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // No face exposes item slots, so automation can neither insert nor extract items.
        return new int[0];
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return false;
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return false;
    }

    @Override
    public FluidStack tankContents(int tank) {
        if (tank < 0 || tank >= 3) throw new IndexOutOfBoundsException(tank);
        // Returns a copy, so callers cannot change a tank through the result.
        return fluids[tank].copy();
    }

    public IFluidHandler getFluidHandler(Direction side) {
        // Covers all three tanks, with drains gated by the side's output setting.
        return fluidHandler(side, -1, false);
    }

    public IFluidHandler getGuiTank(int tank) {
        if (tank < 0 || tank >= 3) throw new IndexOutOfBoundsException(tank);
        // One-tank view with tank 0 mapped to the chosen tank; it drains whatever the side
        // configuration says.
        return fluidHandler(null, tank, true);
    }

    private IFluidHandler fluidHandler(Direction side, int only, boolean gui) {
        return new IFluidHandler() {
            // Validates against getTanks, so the one-tank view accepts only index 0 before
            // remapping it.
            private int index(int tank) {
                if (tank < 0 || tank >= getTanks()) throw new IndexOutOfBoundsException(tank);
                return only < 0 ? tank : only;
            }
            @Override
            public int getTanks() {
                return only < 0 ? 3 : 1;
            }
            @Override
            public FluidStack getFluidInTank(int tank) {
                return tankContents(index(tank));
            }
            @Override
            public int getTankCapacity(int tank) {
                index(tank);
                return FluidLaserProcessor.CAPACITY;
            }
            @Override
            public boolean isFluidValid(int tank, FluidStack stack) {
                index(tank);
                return false;
            }
            @Override
            public int fill(FluidStack stack, IFluidHandler.FluidAction action) {
                return 0;
            }
            // The result is copied before shrinking. A simulated drain reports the same amount but
            // leaves the tank untouched: asking 500 from 300 returns 300 either way.
            private FluidStack take(int tank, int max, IFluidHandler.FluidAction action) {
                if (max <= 0 || !(gui || outputEnabled(side))) return FluidStack.EMPTY;
                int count = Math.min(max, fluids[tank].getAmount());
                if (count <= 0) return FluidStack.EMPTY;
                FluidStack result = fluids[tank].copyWithAmount(count);
                if (action.execute()) {
                    fluids[tank].shrink(count);
                    setChanged();
                }
                return result;
            }
            @Override
            public FluidStack drain(FluidStack requested, IFluidHandler.FluidAction action) {
                if (requested.isEmpty()) return FluidStack.EMPTY;
                for (int i = 0; i < getTanks(); i++) {
                    int tank = index(i);
                    if (FluidStack.isSameFluidSameComponents(fluids[tank], requested)) return take(tank, requested.getAmount(), action);
                }
                return FluidStack.EMPTY;
            }
            @Override
            public FluidStack drain(int max, IFluidHandler.FluidAction action) {
                for (int i = 0; i < getTanks(); i++) {
                    int tank = index(i);
                    if (!fluids[tank].isEmpty()) return take(tank, max, action);
                }
                return FluidStack.EMPTY;
            }
        };
    }

    private void pushAdjacent() {
        // Runs only when auto-export is on, a side is configured and some tank holds fluid.
        if (!autoExport || outputSides == 0) return;
        if (fluids[0].isEmpty() && fluids[1].isEmpty() && fluids[2].isEmpty()) return;
        Direction front = getBlockState().getValue(FluidLaserBaseBlock.FACING);
        for (InfusionOutputSide side : InfusionOutputSide.values()) {
            Direction direction = side.worldDirection(front);
            BlockPos pos = worldPosition.relative(direction);
            // Neighbours in unloaded chunks are skipped, so export never loads a chunk.
            if (!outputEnabled(direction) || !level.hasChunkAt(pos)) continue;
            // The neighbour is queried on the face pointing back at this block.
            IFluidHandler target = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, direction.getOpposite());
            if (target == null) continue;
            for (FluidStack fluid : fluids) {
                if (fluid.isEmpty()) continue;
                // The clamp keeps a fill result that is negative or larger than the offer from
                // corrupting the tank amount.
                int accepted = Math.clamp(target.fill(fluid.copy(), IFluidHandler.FluidAction.EXECUTE), 0, fluid.getAmount());
                if (accepted <= 0) continue;
                fluid.shrink(accepted);
                setChanged();
            }
        }
    }

    public void serverTick() {
        // The MachineTime and upgrade gates come before the client check, so they run on every
        // call.
        if (!MachineTime.enter(this)) return;
        if (!multiplicationUpgrade.tick()) return;
        if (level == null || level.isClientSide) return;
        // Charges from the grid only while the node is active and the buffer has room.
        if (mainNode.isActive() && getAECurrentPower() < getAEMaxPower()) {
            mainNode.ifPresent(grid -> DissolutionCharging.charge(energy, FactoryEnergy.source(grid, IActionSource.ofMachine(this))));
        }
        // Export runs on every fourth game tick.
        if (level.getGameTime() % 4L == 0L) pushAdjacent();
        boolean active = mainNode.isActive();
        // With the node inactive, processing still ticks (with active false) while it has
        // unfinished work.
        if (!active && !processing.hasWork()) return;
        processing.tick(this, active, FluidLaserRecipes.all(level), level.registryAccess());
    }

    @Override
    public boolean powered() {
        // Checks for the default recipe cost; the overload checks a given fee.
        return getAECurrentPower() >= FluidLaserProcessor.COST;
    }

    @Override
    public boolean powered(double fee) {
        return getAECurrentPower() >= fee;
    }

    @Override
    public void commit(FluidStack[] outputs) {
        commit(outputs, FluidLaserProcessor.COST);
    }

    @Override
    public void commit(FluidStack[] outputs, double fee) {
        // Takes the fee first, then merges each non-empty output into the tank with the same
        // index, capped at CAPACITY, with the upgrade applied by MultiplicationOutputs.
        extractAEPower(fee, Actionable.MODULATE, PowerMultiplier.ONE);
        for (int i = 0; i < 3; i++) {
            if (outputs[i].isEmpty()) continue;
            fluids[i] = MultiplicationOutputs.fluid(this, fluids[i], outputs[i], FluidLaserProcessor.CAPACITY);
        }
        setChanged();
    }

    @Override
    public void dirty() {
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

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // Node creation waits for the first tick, and runs only on the server for a node that is
        // not ready yet and an entity that was not removed.
        GridHelper.onFirstTick(this, machine -> {
            if (machine.isRemoved()) return;
            if (machine.level != null && !machine.level.isClientSide && !machine.mainNode.isReady()) {
                machine.mainNode.create(machine.level, machine.worldPosition);
            }
        });
    }

    @Override
    public void setRemoved() {
        // The node is destroyed before the superclass marks the entity removed; chunk unload does
        // the same.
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
        return energy.getAEMaxPower();
    }

    @Override
    public boolean isAEPublicPowerStorage() {
        // The buffer is registered as a grid service but marked non-public.
        return false;
    }

    @Override
    public AccessRestriction getPowerFlow() {
        return energy.getPowerFlow();
    }

    @Override
    protected void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
        multiplicationUpgrade.save(data, registries);
        ContainerHelper.saveAllItems(data, items, registries);
        for (int i = 0; i < 3; i++) data.put("Fluid" + i, fluids[i].saveOptional(registries));
        data.putBoolean("AutoExport", autoExport);
        data.putInt("OutputSides", outputSides);
        data.put("LaserWork", processing.save(registries));
        // Stored power is written as a double and restored directly into the buffer by load.
        data.putDouble("StoredAE", getAECurrentPower());
        mainNode.saveToNBT(data);
    }

    @Override
    protected void loadAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.loadAdditional(data, registries);
        multiplicationUpgrade.load(data, registries);
        // A fresh list is made so slots missing from the tag end up empty rather than keeping old
        // stacks.
        items = NonNullList.withSize(FluidLaserSlots.SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(data, items, registries);
        for (int i = 0; i < 3; i++) {
            fluids[i] = FluidStack.parseOptional(registries, data.getCompound("Fluid" + i));
            // Loaded amounts are clamped to the tank capacity.
            fluids[i].setAmount(Math.min(FluidLaserProcessor.CAPACITY, fluids[i].getAmount()));
        }
        autoExport = data.getBoolean("AutoExport");
        outputSides = data.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES;
        processing.load(data.getCompound("LaserWork"), registries);
        energy.load(data.getDouble("StoredAE"));
        mainNode.loadFromNBT(data);
    }
}
