// Stand-in for AE2's PatternProviderLogic: a pattern provider: offers its patterns to the grid and pushes inputs into neighbours.
package appeng.helpers.patternprovider;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public class PatternProviderLogic implements ICraftingProvider, InternalInventoryHost {
    public static final int NUMBER_OF_PATTERN_SLOTS = 9;

    private final PatternProviderLogicHost host;
    private final IManagedGridNode mainNode;
    private final IActionSource actionSource;
    private final AppEngInternalInventory patternInventory;
    private final PatternProviderReturnInventory returnInv;
    private final List<IPatternDetails> patterns = new ArrayList<>();

    public PatternProviderLogic(IManagedGridNode mainNode, PatternProviderLogicHost host) {
        this.host = host;
        this.mainNode = mainNode;
        this.actionSource = IActionSource.ofMachine(host);
        this.patternInventory = new AppEngInternalInventory(this, NUMBER_OF_PATTERN_SLOTS, 1, null);
        this.returnInv = new PatternProviderReturnInventory(host::saveChanges);
        mainNode.addService(ICraftingProvider.class, this);
    }

    public AppEngInternalInventory getPatternInv() {
        return patternInventory;
    }

    public PatternProviderReturnInventory getReturnInv() {
        return returnInv;
    }

    /** Decodes the pattern slots again. */
    public void updatePatterns() {
        patterns.clear();
        BlockEntity blockEntity = host.getBlockEntity();
        Level level = blockEntity == null ? null : blockEntity.getLevel();
        for (ItemStack stack : patternInventory) {
            IPatternDetails details = PatternDetailsHelper.decodePattern(stack, level);
            if (details != null) patterns.add(details);
        }
        ICraftingProvider.requestUpdate(mainNode);
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return List.copyOf(patterns);
    }

    @Override
    public boolean isBusy() {
        // This stub always answers false. AE2's provider reports itself busy while it still holds
        // inputs it could not yet send to a target.
        return false;
    }

    /** Puts all inputs into the first adjacent inventory that takes them all. */
    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        if (!mainNode.isActive() || !patterns.contains(patternDetails)) return false;
        BlockEntity blockEntity = host.getBlockEntity();
        if (blockEntity == null || blockEntity.getLevel() == null) return false;
        Level level = blockEntity.getLevel();
        for (Direction side : host.getTargets()) {
            BlockPos target = blockEntity.getBlockPos().relative(side);
            IItemHandler items = level.getCapability(Capabilities.ItemHandler.BLOCK, target, side.getOpposite());
            IFluidHandler fluids = level.getCapability(Capabilities.FluidHandler.BLOCK, target, side.getOpposite());
            if (fits(inputHolder, items, fluids)) {
                insertAll(inputHolder, items, fluids);
                return true;
            }
        }
        return false;
    }

    private static boolean fits(KeyCounter[] inputs, IItemHandler items, IFluidHandler fluids) {
        for (KeyCounter counter : inputs) {
            for (var entry : counter) {
                if (!insert(entry.getKey(), entry.getLongValue(), items, fluids, true)) return false;
            }
        }
        return true;
    }

    private static void insertAll(KeyCounter[] inputs, IItemHandler items, IFluidHandler fluids) {
        for (KeyCounter counter : inputs) {
            for (var entry : counter) insert(entry.getKey(), entry.getLongValue(), items, fluids, false);
        }
    }

    private static boolean insert(AEKey what, long amount, IItemHandler items, IFluidHandler fluids, boolean simulate) {
        if (what instanceof AEItemKey item && items != null) {
            long left = amount;
            while (left > 0) {
                int batch = (int) Math.min(left, item.getMaxStackSize());
                ItemStack rest = item.toStack(batch);
                for (int slot = 0; slot < items.getSlots() && !rest.isEmpty(); slot++) {
                    rest = items.insertItem(slot, rest, simulate);
                }
                if (rest.getCount() == batch) return false;
                left -= batch - rest.getCount();
                if (simulate && !rest.isEmpty()) return false;
            }
            return true;
        }
        if (what instanceof AEFluidKey fluid && fluids != null) {
            FluidStack stack = fluid.toStack((int) Math.min(Integer.MAX_VALUE, amount));
            return fluids.fill(stack, simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE)
                    == stack.getAmount();
        }
        return false;
    }

    /** Sends returned results into the grid. */
    public void tick() {
        IGrid grid = mainNode.getGrid();
        if (grid != null && mainNode.isActive() && !returnInv.isEmpty()) {
            returnInv.injectIntoNetwork(grid.getStorageService().getInventory(), actionSource, this::onStackReturnedToNetwork);
        }
    }

    /**
     * This stub does nothing with a returned stack. In AE2, this is where a provider that is
     * locked until a result comes back gets unlocked.
     */
    private void onStackReturnedToNetwork(GenericStack stack) {
    }

    public void addDrops(List<ItemStack> drops) {
        for (ItemStack stack : patternInventory) drops.add(stack.copy());
        for (int slot = 0; slot < returnInv.size(); slot++) {
            GenericStack stack = returnInv.getStack(slot);
            if (stack != null && stack.what() instanceof AEItemKey item) drops.add(item.toStack((int) stack.amount()));
        }
    }

    @Override
    public void saveChangedInventory(AppEngInternalInventory inv) {
        host.saveChanges();
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inv, int slot) {
        updatePatterns();
    }

    public void writeToNBT(CompoundTag tag, HolderLookup.Provider registries) {
        patternInventory.writeToNBT(tag, "patterns", registries);
        ListTag returned = new ListTag();
        for (int slot = 0; slot < returnInv.size(); slot++) {
            returned.add(GenericStack.writeTag(registries, returnInv.getStack(slot)));
        }
        tag.put("returnInv", returned);
    }

    public void readFromNBT(CompoundTag tag, HolderLookup.Provider registries) {
        patternInventory.readFromNBT(tag, "patterns", registries);
        ListTag returned = tag.getList("returnInv", Tag.TAG_COMPOUND);
        for (int slot = 0; slot < returnInv.size(); slot++) {
            returnInv.setStack(slot, slot < returned.size()
                    ? GenericStack.readTag(registries, returned.getCompound(slot)) : null);
        }
        updatePatterns();
    }
}
