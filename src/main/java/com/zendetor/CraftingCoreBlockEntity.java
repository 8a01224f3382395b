/*
 * Runs a grid-connected fusion machine with sixteen input slots, how many of which are usable
 * depending on CoreInjectors.unlocked for the injector stack in slot 16. Slot 17 serves as both
 * the center input and the output, and four upgrade slots follow. Each server tick it tops up its
 * AE buffer from the grid and drives CoreProcessor with CoreRecipes. When the center holds a
 * result and auto-export is on, it pushes that item into neighbouring item handlers on the enabled
 * sides. The result flag blocks center insertion and pauses processing, and it clears whenever the
 * center slot is emptied.
 */
package com.zendetor;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.api.stacks.AEItemKey;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.automation.BulkItemExport;
import com.zendetor.fusion.CoreEnergyStorage;
import com.zendetor.fusion.CoreInjectors;
import com.zendetor.fusion.CoreInventory;
import com.zendetor.fusion.CoreItemHandler;
import com.zendetor.fusion.CoreProcessor;
import com.zendetor.fusion.CoreRecipes;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationHost;
import com.zendetor.production.MultiplicationUpgrade;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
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

public final class CraftingCoreBlockEntity extends BaseContainerBlockEntity implements IGridConnectedBlockEntity,
        IAEPowerStorage, MultiplicationHost, MachineTime.Target, CoreInventory
{
    private final MachineTime.State machineTime = new MachineTime.State();

    @Override
    public MachineTime.State machineTime() {
        return machineTime;
    }

    private final MultiplicationUpgrade multiplicationUpgrade = new MultiplicationUpgrade(this);

    @Override
    public MultiplicationUpgrade multiplicationUpgrade() {
        return multiplicationUpgrade;
    }

    /**
     * CENTER_SLOT and OUTPUT_SLOT name the same slot, which serves as both the recipe's center
     * input and the output.
     */
    public static final int INPUT_COUNT = 16;
    public static final int INJECTOR_SLOT = 16;
    public static final int CENTER_SLOT = 17;
    public static final int OUTPUT_SLOT = 17;
    public static final int UPGRADE_START = 18;
    public static final int UPGRADE_COUNT = 4;
    public static final int INVENTORY_SIZE = UPGRADE_START + UPGRADE_COUNT;

    private NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private boolean autoExport;
    private int outputSides;
    private boolean result;
    private final CoreProcessor processing = new CoreProcessor();
    private final CoreEnergyStorage energy = new CoreEnergyStorage(this::setChanged);
    private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
    private final IItemHandler automation = new CoreItemHandler(this);
    /**
     * The node needs a channel to be active and registers this block entity as an AE power storage
     * service; with zero idle usage, the buffer is filled by serverTick instead.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0.0)
            .setVisualRepresentation(ModBlocks.AE_CRAFTING_CORE.get())
            .addService(IAEPowerStorage.class, this);
    /**
     * Gives menus indices 0-1 as writable settings (auto-export and side mask) and 2-5 as
     * read-only ticks, duration, working flag and result flag.
     */
    private final ContainerData outputSettings = new ContainerData()
    {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> autoExport ? 1 : 0;
                case 1 -> outputSides;
                case 2 -> processing.ticks();
                case 3 -> processing.duration();
                case 4 -> processing.working() ? 1 : 0;
                case 5 -> result ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> autoExport = value != 0;
                // Masks off undefined side bits, while writes to indices 2-5 return early without
                // marking the block entity changed.
                case 1 -> outputSides = value & InfusionOutputSide.ALL_SIDES;
                default -> {
                    return;
                }
            }
            setChanged();
        }

        @Override
        public int getCount() {
            return 6;
        }
    };

    public CraftingCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_CRAFTING_CORE.get(), pos, state);
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == INJECTOR_SLOT) {
            // No injector may be inserted mid-work, and a stack counts as one only if
            // CoreInjectors.tier is 0 or above.
            return !processing.working() && CoreInjectors.tier(stack) >= 0;
        }
        if (slot == CENTER_SLOT) {
            return !result;
        }
        // Evaluates as (input slot below the unlocked count) or (upgrade slot with an accepted
        // card). With 8 unlocked, slots 0-7 take any item and slots 8-15 take none.
        return slot >= 0 && slot < unlockedSlots() || slot >= UPGRADE_START && slot < INVENTORY_SIZE
                && InfusionUpgradeCards.accepts(stack);
    }

    @Override
    public int unlockedSlots() {
        return CoreInjectors.unlocked(getItem(INJECTOR_SLOT));
    }

    @Override
    public boolean isResult() {
        return result;
    }

    @Override
    public boolean isWorking() {
        return processing.working();
    }

    @Override
    public int slotLimit(int slot, ItemStack stack) {
        if (slot == INJECTOR_SLOT) {
            // The injector slot caps at the smaller of CoreInjectors.MAX_COUNT and the item's
            // stack size.
            return Math.min(CoreInjectors.MAX_COUNT, stack.getMaxStackSize());
        }
        if (slot >= UPGRADE_START) {
            return 1;
        }
        return stack.getMaxStackSize();
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Truncates to the slot limit but never below the count already stored of the same item;
        // with a limit of 1 and 3 already stored, setting 5 keeps 3.
        stack.limitSize(Math.max(slotLimit(slot, stack),
                ItemStack.isSameItemSameComponents(items.get(slot), stack)
                ? items.get(slot).getCount() : 0));
        items.set(slot, stack);
        // Emptying the center ends the result state, so the next tick processes again.
        if (slot == CENTER_SLOT && stack.isEmpty()) {
            result = false;
        }
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = super.removeItem(slot, amount);
        // Applies the same reset as setItem, because the inherited removal edits the item list
        // without going through setItem.
        if (slot == CENTER_SLOT && getItem(slot).isEmpty()) {
            result = false;
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack taken = super.removeItemNoUpdate(slot);
        if (slot == CENTER_SLOT && getItem(slot).isEmpty()) {
            result = false;
        }
        return taken;
    }

    @Override
    public void restoreResultFlag(boolean value) {
        result = value;
        setChanged();
    }

    public IItemHandler getAutomationInventory() {
        return automation;
    }

    public IEnergyStorage getForgeEnergyStorage() {
        return forgeEnergy;
    }

    @Override
    public IManagedGridNode getMainNode() { return mainNode; }
    public void saveChanges() { setChanged(); }
    @Override public void setOwner(Player player) { mainNode.setOwningPlayer(player); }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // Node creation waits for the first tick with a level, and is skipped if the block entity
        // was removed meanwhile or the node is already ready.
        GridHelper.onFirstTick(this, blockEntity -> {
            if (!blockEntity.isRemoved() && blockEntity.getLevel() != null) {
                if (!blockEntity.mainNode.isReady()) {
                    blockEntity.mainNode.create(blockEntity.getLevel(), blockEntity.getBlockPos());
                }
            }
        });
    }

    @Override
    public void setRemoved() {
        // Removal and chunk unload both tear down the grid node, and clearRemoved creates it again
        // on reload.
        mainNode.destroy();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        mainNode.destroy();
        super.onChunkUnloaded();
    }

    public void serverTick() {
        if (!MachineTime.enter(this)) {
            return;
        }

        if (!multiplicationUpgrade.tick()) {
            return;
        }

        if (level == null || level.isClientSide) {
            return;
        }

        // Requests only the missing power: with 10000 max and 9400 stored it asks the grid for 600
        // and injects whatever was actually extracted.
        double demand = getAEMaxPower() - getAECurrentPower();
        if (demand > 0.0 && mainNode.isActive()) {
            mainNode.ifPresent(grid -> injectAEPower(
                    grid.getEnergyService().extractAEPower(demand, Actionable.MODULATE, PowerMultiplier.ONE),
                    Actionable.MODULATE));
        }

        if (result) {
            processing.idle(this::setChanged);
        }
        else {
            int speed = 0;
            int overload = 0;
            // Overload cards are counted only as overload, other accepted cards add speed, and
            // both counts set the duration.
            for (int slot = UPGRADE_START; slot < INVENTORY_SIZE; slot++) {
                if (InfusionUpgradeCards.isOverload(getItem(slot))) {
                    overload++;
                }
                else if (InfusionUpgradeCards.accepts(getItem(slot))) {
                    speed++;
                }
            }
            processing.tick(this, energy, CoreRecipes.get(level),
                    recipe -> recipe.prepare(level, level.registryAccess(), this),
                    CoreInjectors.duration(speed, overload), plan ->
                    {
                        // On completion, the inputs and center are written back as the plan leaves
                        // them, the result flag is cleared, and the multiplied product is handed
                        // to multiplicationUpgrade.
                        for (int slot = 0; slot < INPUT_COUNT; slot++) {
                            setItem(slot, plan.materialsAfter().get(slot).copy());
                        }
                        setItem(CENTER_SLOT, plan.centerAfter().copy());
                        result = false;
                        ItemStack product = MultiplicationUpgrade.product(this, plan.result(), 1);
                        if (!product.isEmpty()) {
                            multiplicationUpgrade.retain(AEItemKey.of(product), product.getCount());
                        }
                    }, this::setChanged);
            multiplicationUpgrade.tick();
        }

        // Export runs only for a result in the center with auto-export on and at least one side
        // chosen.
        if (!result || !autoExport || outputSides == 0) {
            return;
        }

        Direction front = getBlockState().getValue(CraftingCoreBlock.FACING);
        for (InfusionOutputSide side : InfusionOutputSide.values()) {
            // The result flag is rechecked per side because setItem with an empty remainder clears
            // it; if the first side takes all 64 items, later sides are skipped.
            if (!result || (outputSides & side.mask()) == 0) {
                continue;
            }

            // Sides are relative to FACING; unloaded neighbour chunks are skipped, and the handler
            // is queried on the face pointing back at this block.
            Direction direction = side.worldDirection(front);
            BlockPos targetPos = worldPosition.relative(direction);
            IItemHandler target = level.hasChunkAt(targetPos)
                    ? level.getCapability(Capabilities.ItemHandler.BLOCK, targetPos, direction.getOpposite())
                    : null;
            if (target != null) {
                setItem(CENTER_SLOT, BulkItemExport.insert(target, getItem(CENTER_SLOT)));
            }
        }
    }

    @Override public double injectAEPower(double amount, Actionable mode) { return energy.injectAEPower(amount, mode); }
    @Override public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) { return energy.extractAEPower(amount, mode, multiplier); }
    @Override public double getAEMaxPower() { return energy.getAEMaxPower(); }
    @Override public double getAECurrentPower() { return energy.getAECurrentPower(); }
    @Override public boolean isAEPublicPowerStorage() { return false; }
    @Override public AccessRestriction getPowerFlow() { return energy.getPowerFlow(); }

    public int installUpgradeCards(ItemStack heldStack) {
        // Runs on the server only, placing one card in each empty upgrade slot until the held
        // count runs out; holding 3 with slots 18 and 20 empty installs 2 and returns 2 for the
        // caller to subtract.
        if (level == null || level.isClientSide || !InfusionUpgradeCards.accepts(heldStack)) {
            return 0;
        }
        int installed = 0;
        for (int slot = UPGRADE_START; slot < INVENTORY_SIZE && installed < heldStack.getCount(); slot++) {
            if (getItem(slot).isEmpty()) {
                setItem(slot, heldStack.copyWithCount(1));
                installed++;
            }
        }
        return installed;
    }

    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
    @Override protected Component getDefaultName() { return Component.translatable("block.ae2mm.ae_crafting_core"); }

    @Override
    public void clearContent() {
        super.clearContent();
        result = false;
        setChanged();
    }
    @Override protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) { return new CraftingCoreMenu(containerId, inventory, this); }
    @Override public ContainerData getOutputSettings() { return outputSettings; }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        multiplicationUpgrade.load(tag, registries);
        // Starts from a fresh list because loadAllItems only writes the slots present in the tag.
        items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        autoExport = tag.getBoolean("AutoExport");
        outputSides = tag.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES;
        // Without CenterIsResult in the tag, the flag is inferred from whether the center slot
        // holds anything.
        result = tag.contains("CenterIsResult") ? tag.getBoolean("CenterIsResult") : !getItem(CENTER_SLOT).isEmpty();
        energy.load(tag.getDouble("StoredAE"));
        processing.load(tag.getCompound("FusionWork"), registries);
        mainNode.loadFromNBT(tag);
    }
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        multiplicationUpgrade.save(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putBoolean("AutoExport", autoExport);
        tag.putInt("OutputSides", outputSides);
        tag.putBoolean("CenterIsResult", result);
        tag.putInt("CoreDataVersion", 2);
        tag.putDouble("StoredAE", getAECurrentPower());
        tag.put("FusionWork", processing.save(registries));
        mainNode.saveToNBT(tag);
    }
}
