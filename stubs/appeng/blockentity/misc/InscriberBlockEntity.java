// Stand-in for AE2's InscriberBlockEntity: presses/inscribes items from its top, bottom and middle slots, ticked by the grid.
package appeng.blockentity.misc;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.implementations.blockentities.ICrankable;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.upgrades.UpgradeInventories;
import appeng.blockentity.grid.AENetworkedPoweredBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.core.settings.TickRates;
import appeng.recipes.handlers.InscriberProcessType;
import appeng.recipes.handlers.InscriberRecipe;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.CombinedInternalInventory;
import appeng.util.inv.InternalInventoryHost;
import appeng.util.inv.filter.IAEItemFilter;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

public class InscriberBlockEntity extends AENetworkedPoweredBlockEntity
        implements IGridTickable, IUpgradeableObject, InternalInventoryHost {
    private static final int MAX_PROCESSING_TIME = 100;
    /** AE used per unit of progress. */
    private static final double POWER_PER_PROGRESS = 10;
    /** Crank power per turn. */
    private static final double CRANK_POWER = 160;

    private final AppEngInternalInventory topItemHandler;
    private final AppEngInternalInventory bottomItemHandler;
    /** Slot 0: middle input, slot 1: output. */
    private final AppEngInternalInventory sideItemHandler;
    private final InternalInventory inv;
    private final IUpgradeInventory upgrades;
    private final IItemHandler exposedItems;
    private int processingTime;
    private InscriberRecipe cachedTask;
    private boolean taskValid;

    public InscriberBlockEntity(BlockEntityType<InscriberBlockEntity> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        getMainNode().addService(IGridTickable.class, this);
        setInternalMaxPower(1600);
        IAEItemFilter filter = new BaseFilter();
        topItemHandler = new AppEngInternalInventory(this, 1, 1, filter);
        bottomItemHandler = new AppEngInternalInventory(this, 1, 1, filter);
        sideItemHandler = new AppEngInternalInventory(this, 2, 64, filter);
        inv = new CombinedInternalInventory(topItemHandler, bottomItemHandler, sideItemHandler);
        upgrades = UpgradeInventories.forMachine(AEBlocks.INSCRIBER, 4, this::saveChanges);
        exposedItems = new ExposedItems();
    }

    /** Slots 0 top, 1 bottom, 2 middle, 3 output. */
    public InternalInventory getInternalInventory() {
        return inv;
    }

    @Override
    public IUpgradeInventory getUpgrades() {
        return upgrades;
    }

    public IItemHandler getExposedItemHandler(Direction side) {
        return exposedItems;
    }

    public ICrankable getCrankable(Direction side) {
        return new ICrankable() {
            @Override
            public boolean canTurn() {
                return getAECurrentPower() < getAEMaxPower();
            }

            @Override
            public void applyTurn() {
                injectAEPower(CRANK_POWER, Actionable.MODULATE);
            }
        };
    }

    public int getMaxProcessingTime() {
        return MAX_PROCESSING_TIME;
    }

    /** The recipe the current items make, or null. */
    public InscriberRecipe getTask() {
        if (!taskValid) {
            cachedTask = level == null ? null : InscriberRecipes.findRecipe(level, sideItemHandler.getStackInSlot(0),
                    topItemHandler.getStackInSlot(0), bottomItemHandler.getStackInSlot(0), true);
            taskValid = true;
        }
        return cachedTask;
    }

    private ItemStack resultOf(InscriberRecipe task) {
        return task.assemble(null, level.registryAccess());
    }

    private boolean hasCraftWork() {
        InscriberRecipe task = getTask();
        return task != null && sideItemHandler.insertItem(1, resultOf(task), true).isEmpty();
    }

    /** Output export to neighbours is not done by this machine. */
    protected boolean pushOutResult() {
        // AE2 pushes the output into neighbouring inventories here when the machine's auto-export
        // setting is on, while this stub always returns false and never exports.
        return false;
    }

    /** Progress per tick for the installed speed cards. */
    private int speedFactor() {
        return switch (getUpgrades().getInstalledUpgrades(AEItems.SPEED_CARD)) {
            case 0 -> 1;
            case 1 -> 3;
            case 2 -> 5;
            default -> 10;
        };
    }

    @Override
    public TickingRequest getTickingRequest(IGridNode node) {
        return new TickingRequest(TickRates.Inscriber, !hasCraftWork());
    }

    @Override
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        if (!hasCraftWork()) {
            processingTime = 0;
            return pushOutResult() ? TickRateModulation.URGENT : TickRateModulation.SLEEP;
        }
        int factor = speedFactor();
        double power = POWER_PER_PROGRESS * factor;
        Supplier<IEnergyService> gridEnergy = () -> {
            IGrid grid = getMainNode().getGrid();
            return grid == null ? null : grid.getEnergyService();
        };
        // The internal buffer pays when it holds enough, the grid's energy otherwise.
        BooleanSupplier paid = () -> {
            IEnergySource source = this;
            if (extractAEPower(power, Actionable.SIMULATE, PowerMultiplier.CONFIG) < power - 0.01) {
                IEnergyService energy = gridEnergy.get();
                if (energy == null || energy.extractAEPower(power, Actionable.SIMULATE, PowerMultiplier.CONFIG) < power - 0.01) {
                    return false;
                }
                source = energy;
            }
            source.extractAEPower(power, Actionable.MODULATE, PowerMultiplier.CONFIG);
            return true;
        };
        if (!paid.getAsBoolean()) return TickRateModulation.IDLE;
        processingTime = Math.min(MAX_PROCESSING_TIME, processingTime + factor * Math.max(1, ticksSinceLastCall));
        // This stub makes the output in the same tick the progress reaches 100, while AE2 first
        // runs a pressing animation over several further ticks before it inserts the result.
        if (processingTime >= MAX_PROCESSING_TIME) {
            InscriberRecipe task = getTask();
            ItemStack result = resultOf(task);
            if (sideItemHandler.insertItem(1, result, false).isEmpty()) {
                processingTime = 0;
                sideItemHandler.extractItem(0, 1, false);
                if (task.getProcessType() == InscriberProcessType.PRESS) {
                    topItemHandler.extractItem(0, 1, false);
                    bottomItemHandler.extractItem(0, 1, false);
                }
            }
            saveChanges();
        }
        return hasCraftWork() ? TickRateModulation.URGENT : TickRateModulation.SLEEP;
    }

    @Override
    public void saveChangedInventory(AppEngInternalInventory inventory) {
        saveChanges();
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        if (inventory != sideItemHandler || slot == 0) {
            taskValid = false;
            processingTime = 0;
        }
        getMainNode().ifPresent((grid, node) -> grid.getTickManager().wakeDevice(node));
    }

    @Override
    public boolean isClientSide() {
        return level != null && level.isClientSide;
    }

    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        super.addAdditionalDrops(level, pos, drops);
        for (ItemStack stack : inv) drops.add(stack.copy());
        for (ItemStack stack : getUpgrades()) drops.add(stack.copy());
    }

    @Override
    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
        super.loadTag(data, registries);
        topItemHandler.readFromNBT(data, "topInv", registries);
        bottomItemHandler.readFromNBT(data, "bottomInv", registries);
        sideItemHandler.readFromNBT(data, "sideInv", registries);
        upgrades.readFromNBT(data, "upgrades", registries);
        processingTime = data.getInt("processingTime");
        taskValid = false;
    }

    @Override
    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
        topItemHandler.writeToNBT(data, "topInv", registries);
        bottomItemHandler.writeToNBT(data, "bottomInv", registries);
        sideItemHandler.writeToNBT(data, "sideInv", registries);
        upgrades.writeToNBT(data, "upgrades", registries);
        data.putInt("processingTime", processingTime);
    }

    /** Plates go into the top and bottom and inputs into the middle only when a recipe takes them; the output slot is not filtered. */
    private class BaseFilter implements IAEItemFilter {
        @Override
        public boolean allowInsert(InternalInventory inv, int slot, ItemStack stack) {
            if (level == null || inv == sideItemHandler && slot == 1) return true;
            for (RecipeHolder<InscriberRecipe> holder : InscriberRecipes.getRecipes(level)) {
                InscriberRecipe recipe = holder.value();
                if (inv == sideItemHandler ? recipe.getMiddleInput().test(stack)
                        : recipe.getTopOptional().test(stack) || recipe.getBottomOptional().test(stack)) return true;
            }
            return false;
        }
    }

    /** Automation view: inputs go into top, bottom and middle, only the output comes out. */
    private final class ExposedItems implements IItemHandler {
        @Override
        public int getSlots() {
            return inv.size();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return inv.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return slot == 3 ? stack : inv.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return slot == 3 ? inv.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return inv.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot != 3 && inv.isItemValid(slot, stack);
        }
    }
}
