/*
 * Runs a grid-powered machine that carries one material item through growth stages 0 to 3. The
 * item being grown is held in a separate work stack outside the six container slots: 0 is input, 1
 * is output and 2 to 5 hold speed cards. Each server tick it tops up its internal AE buffer from
 * the grid while the node is active, and pushes output to enabled neighbours every fourth game
 * tick. It then advances processing and mirrors the result into the RUNNING block state. The
 * autoExport flag and outputSides bitmask are shared by the menu's settings data, the
 * side-restricted automation views and the push loop.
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
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.grower.TimeCrystalGrowerItems;
import com.zendetor.processing.MachineProcessingRecipes;
import com.zendetor.processing.MachineTime;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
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

public final class TimeCrystalGrowerBlockEntity extends BaseContainerBlockEntity implements IGridConnectedBlockEntity, IAEPowerStorage, WorldlyContainer, MachineTime.Target {
    private final MachineTime.State machineTime = new MachineTime.State();

    @Override
    public MachineTime.State machineTime() {
        return machineTime;
    }

    /**
     * Slot 0 holds input material, slot 1 holds finished stage 3 output and slots 2 to 5 hold
     * speed cards; the size must stay in step with getContainerSize and loadAdditional.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(6, ItemStack.EMPTY);
    /**
     * The item currently growing; it leaves slot 0 one at a time and only returns to a slot once
     * it reaches stage 3, so it is saved under its own key.
     */
    private ItemStack work = ItemStack.EMPTY;
    /**
     * ticks counts progress toward duration for the current stage; duration stays 0 until a stage
     * starts and is reset to 0 after each stage, and outputSides keeps one bit per
     * InfusionOutputSide.
     */
    private int ticks, duration, outputSides;
    private boolean autoExport;
    /**
     * Internal AE buffer behind every IAEPowerStorage method below and behind the Forge energy
     * wrapper.
     */
    private final DissolutionEnergyStorage energy = new DissolutionEnergyStorage(this::setChanged);
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    /**
     * Channel-requiring node reachable from every face with no idle draw, registering this block
     * entity as its IAEPowerStorage service.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true).setFlags(GridFlags.REQUIRE_CHANNEL).setTagName("MainNode").setIdlePowerUsage(0)
            .setExposedOnSides(EnumSet.allOf(Direction.class)).setVisualRepresentation(ModBlocks.AE_TIME_CRYSTAL_GROWER.get())
            .addService(IAEPowerStorage.class, this);
    /**
     * Synced to the menu as data slots: 0 auto export, 1 side mask, 2 ticks, 3 duration, 4 stage;
     * only the first two can be written.
     */
    private final ContainerData settings = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> autoExport ? 1 : 0;
                case 1 -> outputSides;
                case 2 -> ticks;
                case 3 -> duration;
                // A negative stage, which processTick treats as not growable, is shown as 0.
                case 4 -> Math.max(0, TimeCrystalGrowerItems.stage(work));
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // The side mask is cut to six bits, so a value of 70 stores 6; other indices are
            // read-only and skip setChanged.
            if (index == 0) autoExport = value != 0;
            else if (index == 1) outputSides = value & ((1 << 6) - 1);
            else return;
            setChanged();
        }

        @Override
        public int getCount() {
            return 5;
        }
    };

    public TimeCrystalGrowerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_TIME_CRYSTAL_GROWER.get(), pos, state);
    }

    @Override
    public int getContainerSize() {
        return 6;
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
        return Component.translatable("block.ae2mm.ae_time_crystal_grower");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new TimeCrystalGrowerMenu(id, inventory, this);
    }

    public ContainerData getSettings() {
        return settings;
    }

    /**
     * Slot 1 accepts nothing, so output only enters through processTick; slots 2 to 5 take any
     * item with a nonzero speed step.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == 0 ? TimeCrystalGrowerItems.isMaterial(stack)
                : slot >= 2 && slot < 6 && TimeCrystalGrowerItems.speedSteps(stack) != 0;
    }

    @Override
    public boolean canTakeItem(Container target, int slot, ItemStack stack) {
        return slot == 1;
    }

    /**
     * Hands back the in-progress item and discards its progress, so the next item starts from tick
     * 0 with a freshly computed duration.
     */
    public ItemStack takeWork() {
        var taken = work;
        work = ItemStack.EMPTY;
        ticks = duration = 0;
        setChanged();
        return taken;
    }

    /**
     * Server-only: copies one card into each empty upgrade slot, in slot order, up to the offered
     * count, and returns how many were placed without shrinking the offered stack.
     */
    public int installUpgradeCards(ItemStack offered) {
        if (level == null || level.isClientSide || TimeCrystalGrowerItems.speedSteps(offered) == 0) return 0;
        int installed = 0;
        for (int slot = 2; slot < 6 && installed < offered.getCount(); slot++)
            if (getItem(slot).isEmpty()) {
                setItem(slot, offered.copyWithCount(1));
                installed++;
            }
        return installed;
    }

    /**
     * Maps the world direction to a machine-relative InfusionOutputSide using FACING, then tests
     * that side's bit; a null direction or an empty mask never allows output.
     */
    private boolean outputAllowed(Direction direction) {
        if (direction == null || outputSides == 0) return false;
        var front = getBlockState().getValue(TimeCrystalGrowerBlock.FACING);
        for (var side : InfusionOutputSide.values())
            if (side.worldDirection(front) == direction) return (outputSides & side.mask()) != 0;
        return false;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return new int[]{0, 1};
    }

    /**
     * Only growable material goes into slot 0 through a face, and never an overstacked stack.
     */
    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot == 0 && TimeCrystalGrowerItems.isMaterial(stack) && stack.getCount() <= stack.getMaxStackSize();
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot == 1 && outputAllowed(side);
    }

    /**
     * Two-slot view for the given side: slot 0 is insert-only, and slot 1 is extract-only and only
     * when that side's output bit is set; reads return copies of the stored stacks.
     */
    public IItemHandler getAutomationInventory(Direction side) {
        return new IItemHandler() {
            public int getSlots() {
                return 2;
            }

            private void check(int slot) {
                if (slot < 0 || slot >= getSlots()) throw new IndexOutOfBoundsException(slot);
            }

            public ItemStack getStackInSlot(int slot) {
                check(slot);
                return getItem(slot).copy();
            }

            public int getSlotLimit(int slot) {
                check(slot);
                return getMaxStackSize();
            }

            public boolean isItemValid(int slot, ItemStack stack) {
                check(slot);
                return slot == 0 && TimeCrystalGrowerItems.isMaterial(stack);
            }

            // isItemValid also does the bounds check; the stack only merges with an identical item
            // and components, e.g. 60 present and 10 offered with limit 64 gives count 4 and a
            // remainder of 6.
            public ItemStack insertItem(int slot, ItemStack offered, boolean simulate) {
                if (!isItemValid(slot, offered)) return offered;
                var present = getItem(0);
                if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, offered))
                    return offered;
                int limit = Math.min(getSlotLimit(slot), offered.getMaxStackSize());
                int count = Math.max(0, Math.min(offered.getCount(), limit - present.getCount()));
                if (!simulate && count > 0)
                    TimeCrystalGrowerBlockEntity.this.setItem(0, offered.copyWithCount(present.getCount() + count));
                return offered.copyWithCount(offered.getCount() - count);
            }

            // Slot 0, disabled sides and amounts of zero or less yield empty; a simulated call
            // returns a copy sized to what removeItem would take.
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                check(slot);
                if (slot != 1 || !outputAllowed(side) || amount <= 0) return ItemStack.EMPTY;
                var present = getItem(1);
                int count = Math.min(amount, present.getCount());
                return simulate ? present.copyWithCount(count) : removeItem(1, count);
            }
        };
    }

    /**
     * Sides are tried in InfusionOutputSide order until the output slot empties.
     */
    private void pushAdjacent() {
        if (!autoExport || outputSides == 0 || getItem(1).isEmpty()) return;
        var front = getBlockState().getValue(TimeCrystalGrowerBlock.FACING);
        for (var side : InfusionOutputSide.values()) {
            if ((outputSides & side.mask()) == 0) continue;
            var direction = side.worldDirection(front);
            var neighbor = worldPosition.relative(direction);
            // Unloaded neighbours are skipped, and a loaded one is queried on the face pointing
            // back at this machine.
            if (!level.hasChunkAt(neighbor)) continue;
            var destination = level.getCapability(Capabilities.ItemHandler.BLOCK, neighbor, direction.getOpposite());
            if (destination == null) continue;
            var output = getItem(1);
            int offered = output.getCount();
            var remainder = BulkItemExport.insert(destination, output);
            // The accepted amount is derived from the remainder and clamped to the offered count
            // before it is removed from slot 1.
            int accepted = Math.clamp(offered - remainder.getCount(), 0, offered);
            if (accepted > 0) removeItem(1, accepted);
            if (getItem(1).isEmpty()) return;
        }
    }

    public void serverTick() {
        // When MachineTime refuses this tick nothing runs; after that, only a live server-side
        // entity continues.
        if (!MachineTime.enter(this)) return;
        if (level == null || level.isClientSide || isRemoved()) return;
        boolean online = mainNode.isActive();
        // Charging depends only on the node being active and the buffer not being full, not on
        // whether processing can proceed.
        if (online && getAECurrentPower() < getAEMaxPower())
            mainNode.ifPresent(grid -> DissolutionCharging.charge(energy, FactoryEnergy.source(grid, IActionSource.ofMachine(this))));
        // Export runs before processing, so output space freed here is usable in the same tick.
        if (level.getGameTime() % 4 == 0) pushAdjacent();
        boolean running = processTick(online);
        var state = getBlockState();
        // The block state is rewritten only when RUNNING changes, and only clients are notified.
        if (state.getValue(TimeCrystalGrowerBlock.RUNNING) != running)
            level.setBlock(worldPosition, state.setValue(TimeCrystalGrowerBlock.RUNNING, running), Block.UPDATE_CLIENTS);
    }

    /**
     * Returns true while a stage is in progress this tick; every check up to the output test runs
     * before anything leaves slot 0, so a blocked machine consumes no input.
     */
    boolean processTick(boolean online) {
        if (!online) return false;
        // The work item if one is held, otherwise the top of slot 0, which is not removed yet.
        var material = work.isEmpty() ? getItem(0) : work;
        int stage = TimeCrystalGrowerItems.stage(material);
        // Stage 3 is finished and negative stages are not growable, so only stages 0 to 2 proceed.
        if (stage < 0 || stage >= 3) return false;
        // Each stage maps to its own operation id, letting the grower rules permit and price
        // stages separately.
        var operation = ResourceLocation.parse("ae2mm:grower/stage_" + stage);
        var rules = MachineProcessingRecipes.forMachine(level, "grower");
        double fee = rules.energy(operation, 64_000);
        // The full fee must be stored on every tick the stage runs, though it is only drawn when
        // the stage completes.
        if (!rules.allows(operation) || getAECurrentPower() < fee) return false;
        // Output must be empty, or hold this material's stage 3 form below both the item's and the
        // container's stack limit.
        var output = getItem(1);
        if (!output.isEmpty() && (output.getCount() >= Math.min(output.getMaxStackSize(), getMaxStackSize())
                || !ItemStack.isSameItemSameComponents(output, TimeCrystalGrowerItems.withStage(material, 3))))
            return false;
        if (work.isEmpty()) work = removeItem(0, 1);
        // Duration is fixed when a stage begins as 160 ticks less 10 percent per speed step with
        // integer division, e.g. three steps give 160 * 7 / 10 = 112.
        if (duration == 0) {
            int reduction = 0;
            for (int i = 2; i < 6; i++)
                reduction += TimeCrystalGrowerItems.speedSteps(getItem(i));
            duration = 160 * (10 - reduction) / 10;
        }
        ticks = MachineTime.advance(ticks, duration);
        // Completion is detected by exact equality with duration; the fee is drawn once here per
        // completed stage.
        if (ticks == duration) {
            var advanced = TimeCrystalGrowerItems.withStage(work, stage + 1);
            extractAEPower(fee, Actionable.MODULATE, PowerMultiplier.ONE);
            // Reaching stage 3 adds one item to the output count read earlier; earlier stages keep
            // the advanced item as work for the next stage.
            if (stage + 1 == 3) {
                setItem(1, advanced.copyWithCount(output.getCount() + 1));
                work = ItemStack.EMPTY;
            } else work = advanced;
            duration = ticks = 0;
            if (level != null)
                level.playSound(null, worldPosition, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 1, 0.25F);
        }
        setChanged();
        return true;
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
        // Node creation waits for the first tick and is skipped on the client, once the entity is
        // removed, or when the node is already ready.
        GridHelper.onFirstTick(this, machine -> {
            if (!machine.isRemoved() && machine.level != null && !machine.level.isClientSide && !machine.mainNode.isReady())
                machine.mainNode.create(machine.level, machine.worldPosition);
        });
    }

    /**
     * The node is destroyed on both removal and chunk unload so it does not outlive the block
     * entity in the world.
     */
    @Override
    public void setRemoved() {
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
        return false;
    }

    @Override
    public AccessRestriction getPowerFlow() {
        return energy.getPowerFlow();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        ContainerHelper.saveAllItems(tag, items, lookup);
        // Work is only written when present; a missing Work key loads back as an empty stack.
        if (!work.isEmpty()) tag.put("Work", work.save(lookup));
        tag.putInt("Ticks", ticks);
        tag.putInt("Duration", duration);
        tag.putDouble("StoredAE", getAECurrentPower());
        tag.putBoolean("AutoExport", autoExport);
        tag.putInt("OutputSides", outputSides);
        mainNode.saveToNBT(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // A fresh list means slots absent from the tag load as empty instead of keeping earlier
        // contents.
        items = NonNullList.withSize(6, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, lookup);
        work = ItemStack.parseOptional(lookup, tag.getCompound("Work"));
        // Saved progress is kept only for growable work and clamped to the 160-tick base, with
        // ticks capped one below duration; e.g. Duration 112 and Ticks 200 load as 112 and 111.
        duration = TimeCrystalGrowerItems.isMaterial(work) ? Math.clamp(tag.getInt("Duration"), 0, 160) : 0;
        ticks = duration > 0 ? Math.clamp(tag.getInt("Ticks"), 0, duration - 1) : 0;
        energy.load(tag.getDouble("StoredAE"));
        autoExport = tag.getBoolean("AutoExport");
        outputSides = tag.getInt("OutputSides") & ((1 << 6) - 1);
        mainNode.loadFromNBT(tag);
    }
}
