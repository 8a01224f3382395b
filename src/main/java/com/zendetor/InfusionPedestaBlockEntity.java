/*
 * An infusion machine block entity with a 14-slot container, whose output is slot 3 and upgrade
 * cards are slots 4 to 7. It joins an AE grid as power storage, delegating to
 * InfusionEnergyStorage, and also offers an FE view of the same buffer. On each server tick,
 * machine time and the multiplication upgrade decide whether work runs. The buffer is then topped
 * up from the grid, upgrade cards are counted into a duration, the processor advances, and
 * auto-export pushes results into neighbours. outputSettings shares export settings and progress
 * with the menu, and all of this state persists through NBT.
 */
package com.zendetor;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.automation.AltarAutoExport;
import com.zendetor.automation.AltarItemHandler;
import com.zendetor.processing.AltarInputs;
import com.zendetor.processing.InfusionProcessor;
import com.zendetor.processing.InfusionTiming;
import com.zendetor.processing.MachineTime;
import com.zendetor.processing.SeedRecipes;
import com.zendetor.production.MultiplicationHost;
import com.zendetor.production.MultiplicationUpgrade;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

public final class InfusionPedestaBlockEntity extends BaseContainerBlockEntity
        implements IGridConnectedBlockEntity, IAEPowerStorage, MultiplicationHost, MachineTime.Target {
    private final MachineTime.State machineTime = new MachineTime.State();

    @Override
    public MachineTime.State machineTime() {
        return machineTime;
    }

    private final MultiplicationUpgrade multiplicationUpgrade = new MultiplicationUpgrade(this);

    public static final int INPUT_COUNT = 9;
    public static final int OUTPUT_SLOT = 3;
    public static final int UPGRADE_START = 4;
    public static final int UPGRADE_COUNT = 4;
    public static final int INVENTORY_SIZE = 14;

    @Override
    public MultiplicationUpgrade multiplicationUpgrade() {
        return multiplicationUpgrade;
    }

    /**
     * Replaced wholesale by setItems and loadAdditional, so other code must not keep a reference
     * to the list.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private boolean autoExport;
    /** Bitmask of {@link InfusionOutputSide} values results are pushed through. */
    private int outputSides;

    private final IItemHandler automation = new AltarItemHandler(this);
    private final InfusionProcessor processing = new InfusionProcessor();
    /**
     * Modulated energy changes mark the block entity dirty through this callback.
     */
    private final InfusionEnergyStorage energy = new InfusionEnergyStorage(this::setChanged);
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    /**
     * The node needs a channel and draws no idle power. It registers this block entity as the
     * grid's IAEPowerStorage service, and the MainNode tag name is used by saveToNBT and
     * loadFromNBT.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0.0)
            .setVisualRepresentation(ModBlocks.AE_INFUSION_PEDESTA.get())
            .addService(IAEPowerStorage.class, this);
    /**
     * Index 0 is auto-export as 0 or 1, index 1 is the side mask, and indices 2 and 3 are
     * processing ticks and duration. Only indices 0 and 1 are writable.
     */
    private final ContainerData outputSettings = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> autoExport ? 1 : 0;
                case 1 -> outputSides;
                case 2 -> processing.ticks();
                case 3 -> processing.duration();
                default -> throw new IndexOutOfBoundsException(index);
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> autoExport = value != 0;
                // Bits above the six sides are dropped. For example, 0b1000001 is stored as
                // 0b000001.
                case 1 -> outputSides = value & InfusionOutputSide.ALL_SIDES;
                default -> throw new IndexOutOfBoundsException(index);
            }
            setChanged();
        }

        @Override
        public int getCount() {
            return 4;
        }
    };

    public InfusionPedestaBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_INFUSION_PEDESTA.get(), pos, state);
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // && binds tighter than ||, so a slot accepts either an input the altar accepts or an
        // accepted card in slots 4 to 7. The output slot never accepts anything here.
        return AltarInputs.isInput(slot) && AltarInputs.accepts(level, stack)
                || (slot >= UPGRADE_START && slot < UPGRADE_START + UPGRADE_COUNT
                && InfusionUpgradeCards.accepts(stack));
    }

    /**
     * Input slots are capped by {@link AltarInputs#storageLimit}, upgrade slots hold a single card.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        int limit;
        if (AltarInputs.isInput(slot)) {
            limit = AltarInputs.storageLimit(items.get(slot), stack);
        } else if (slot >= UPGRADE_START && slot < UPGRADE_START + UPGRADE_COUNT) {
            // Exactly one card per upgrade slot, even though one stack may hold several.
            limit = 1;
        } else {
            limit = stack.getMaxStackSize();
        }
        // Trims the passed stack itself before storing it.
        stack.limitSize(limit);
        items.set(slot, stack);
        setChanged();
    }

    /**
     * Caps each removal at the max stack size of the stack in the slot.
     */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        // For example, asking for 100 from a slot whose stack has a max size of 64 removes at most
        // 64.
        return super.removeItem(slot, Math.min(amount, getItem(slot).getMaxStackSize()));
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Removes at most one full stack from the slot.
        return removeItem(slot, getItem(slot).getMaxStackSize());
    }

    /**
     * Inserts a stack of upgrade cards, one card per free upgrade slot. Returns how many cards were
     * installed so the caller knows how much to consume from the player's hand.
     */
    public int installUpgradeCards(ItemStack heldStack) {
        // Installs only on the server and only for accepted cards.
        if (level == null || level.isClientSide || !InfusionUpgradeCards.accepts(heldStack)) {
            return 0;
        }
        var installed = 0;
        // Stops when the upgrade slots run out or when the held count is used. With 2 cards held
        // and slots 4 and 6 empty, both slots fill and the method returns 2.
        for (var slot = UPGRADE_START;
             slot < UPGRADE_START + UPGRADE_COUNT && installed < heldStack.getCount();
             slot++) {
            if (getItem(slot).isEmpty()) {
                // Copying one card leaves heldStack unchanged, so the caller shrinks it by the
                // returned count.
                setItem(slot, heldStack.copyWithCount(1));
                installed++;
            }
        }
        if (installed > 0) {
            setChanged();
        }
        return installed;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    public void clearContent() {
        super.clearContent();
        setChanged();
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.ae2mm.ae_infusion_pedesta");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory playerInventory) {
        return new InfusionPedestaMenu(containerId, playerInventory, this);
    }

    public ContainerData getOutputSettings() {
        return outputSettings;
    }

    public IItemHandler getAutomationInventory() {
        return automation;
    }

    public IEnergyStorage getForgeEnergyStorage() {
        return forgeEnergy;
    }

    @Override
    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    public void saveChanges() {
        setChanged();
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // Creates the node on the first tick, skipping a block entity that is removed, has no
        // level, or already has a ready node.
        GridHelper.onFirstTick(this, altar -> {
            if (!altar.isRemoved() && altar.level != null && !altar.mainNode.isReady()) {
                altar.mainNode.create(altar.level, altar.worldPosition);
            }
        });
    }

    @Override
    public void setRemoved() {
        // The node is destroyed both on removal and on chunk unload, so it does not outlive the
        // block entity.
        mainNode.destroy();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        mainNode.destroy();
        super.onChunkUnloaded();
    }

    public void serverTick() {
        // Machine time decides whether this tick runs at all.
        if (!MachineTime.enter(this)) {
            return;
        }
        // If the multiplication upgrade reports false, the rest of the tick is skipped.
        if (!multiplicationUpgrade.tick()) {
            return;
        }
        // Demand is the free space, so the grid is never asked for more than the buffer can take.
        var demand = getAEMaxPower() - getAECurrentPower();
        // Top the buffer up from the grid while the node is active.
        if (demand > 0.0 && mainNode.isActive()) {
            mainNode.ifPresent(grid -> {
                var received = grid.getEnergyService().extractAEPower(demand, Actionable.MODULATE, PowerMultiplier.ONE);
                injectAEPower(received, Actionable.MODULATE);
            });
        }
        // The grid top-up above runs before this check, and only processing and export require a
        // server level.
        if (level == null || level.isClientSide) {
            return;
        }
        var speedCards = 0;
        var overloaded = 0;
        for (var slot = UPGRADE_START; slot < UPGRADE_START + UPGRADE_COUNT; slot++) {
            var card = getItem(slot);
            // Overload is tested first, so an overload card is never counted as a speed card, even
            // if accepts also holds for it.
            if (InfusionUpgradeCards.isOverload(card)) {
                overloaded++;
            } else if (InfusionUpgradeCards.accepts(card)) {
                speedCards++;
            }
        }
        // The processor works on this inventory and buffer, with a duration derived from the speed
        // and overload card counts.
        processing.tick(
                this,
                energy,
                SeedRecipes.get(level),
                recipe -> recipe.prepare(level, this),
                InfusionTiming.duration(speedCards, overloaded),
                this::setChanged);
        // Auto-export gets the flag, side mask and facing. The resolver returns the neighbour's
        // item handler on the face pointing back at this block, or null when that chunk is
        // unloaded.
        AltarAutoExport.tick(
                this,
                autoExport,
                outputSides,
                getBlockState().getValue(InfusionPedestaBlock.FACING),
                direction -> {
                    var target = worldPosition.relative(direction);
                    return level.hasChunkAt(target)
                            ? level.getCapability(Capabilities.ItemHandler.BLOCK, target, direction.getOpposite())
                            : null;
                });
    }

    @Override
    public double injectAEPower(double amount, Actionable mode) {
        return energy.injectAEPower(amount, mode);
    }

    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier powerMultiplier) {
        return energy.extractAEPower(amount, mode, powerMultiplier);
    }

    @Override
    public double getAEMaxPower() {
        return energy.getAEMaxPower();
    }

    @Override
    public double getAECurrentPower() {
        return energy.getAECurrentPower();
    }

    @Override
    public boolean isAEPublicPowerStorage() {
        return energy.isAEPublicPowerStorage();
    }

    @Override
    public AccessRestriction getPowerFlow() {
        return energy.getPowerFlow();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        multiplicationUpgrade.save(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putBoolean("AutoExport", autoExport);
        tag.putInt("OutputSides", outputSides);
        tag.putDouble("StoredAE", energy.getAECurrentPower());
        tag.put("InfusionWork", processing.save(registries));
        mainNode.saveToNBT(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        multiplicationUpgrade.load(tag, registries);
        // A fresh list ensures that slots absent from the tag load as empty instead of keeping old
        // stacks.
        items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        autoExport = tag.getBoolean("AutoExport");
        // A missing key means no output sides, and a stored value is masked to the six side bits.
        outputSides = tag.contains("OutputSides")
                ? (tag.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES)
                : 0;
        // Loading clamps the stored energy into the buffer's range.
        energy.load(tag.getDouble("StoredAE"));
        processing.load(tag.getCompound("InfusionWork"), registries);
        mainNode.loadFromNBT(tag);
    }
}
