/*
 * Extends the AE2 inscriber so that recipe lookup, upgrades, ticking, saving and drops take a
 * parallel limit and a separate multiplication upgrade slot into account. getTask checks a
 * per-machine catalog of added, excluded and fee-bearing recipes. When that catalog is empty it
 * falls back to the base lookup. It stores the matched fee, which recipeEnergyScale later turns
 * into an energy multiplier. Each tick first moves a multiplication card from the native upgrade
 * inventory into the dedicated slot, lets that upgrade tick, and only then runs the base inscriber
 * logic. Save writes the output slot with a count of 1 and keeps its real count under
 * ParallelOutputCount, which load puts back.
 */
package com.zendetor;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.blockentity.misc.InscriberBlockEntity;
import appeng.core.settings.TickRates;
import appeng.recipes.handlers.InscriberRecipe;

import com.zendetor.inscriber.InscriberUpgradeInventory;
import com.zendetor.inscriber.ParallelInscriberRecipes;
import com.zendetor.processing.MachineProcessingRecipes;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationHost;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Inscriber machine with configurable recipe rules and parallel processing.
 */
public final class ParallelInscriberBlockEntity extends InscriberBlockEntity implements MultiplicationHost, MachineTime.Target {
    private final MachineTime.State machineTime = new MachineTime.State();
    @Override public MachineTime.State machineTime() { return machineTime; }
    @Override public boolean acceptsMachineTime() { return false; }
    private final MultiplicationUpgrade multiplicationUpgrade = new MultiplicationUpgrade(this);
    private final int parallel;

    @Override public MultiplicationUpgrade multiplicationUpgrade() { return multiplicationUpgrade; }
    /**
     * Negative means no fee is known. getTask sets it on every lookup, and recipeEnergyScale then
     * returns 1.0.
     */
    private double recipeFee = -1.0;
    /**
     * Built lazily by getUpgrades as a wrapper around the base upgrade inventory.
     */
    private IUpgradeInventory dedicatedNativeUpgrades;

    @Override
    public InscriberRecipe getTask() {
        Level world = getLevel();
        if (world == null) return super.getTask();
        MachineProcessingRecipes.Catalog rules = processingRules(world);
        // With no additions, exclusions or fees, the base recipe lookup is used and the fee is
        // cleared.
        if (rules.additions().isEmpty() && rules.excluded().isEmpty() && rules.fees().isEmpty()) {
            recipeFee = -1.0;
            return super.getTask();
        }
        InternalInventory inv = getInternalInventory();
        // Slots 2, 0 and 1 are passed in that order. A null match yields no task and also clears
        // the fee.
        ParallelInscriberRecipes.Match match = ParallelInscriberRecipes.find(world, rules,
                inv.getStackInSlot(2), inv.getStackInSlot(0), inv.getStackInSlot(1));
        recipeFee = match == null ? -1.0 : match.fee();
        return match == null ? null : match.recipe();
    }

    public MachineProcessingRecipes.Catalog processingRules(Level world) {
        // A parallel of exactly 8 selects "inscriber_x8". Any other value selects "inscriber_x64".
        return MachineProcessingRecipes.forMachine(world, parallel == 8 ? "inscriber_x8" : "inscriber_x64");
    }
    /**
     * Example: a fee of 2000 with a max processing time of 100 gives 2000 / (10 * 100) = 2.0. A
     * cleared fee gives 1.0.
     */
    public double recipeEnergyScale() { return recipeFee < 0 ? 1.0 : recipeFee / (10.0 * (double) getMaxProcessingTime()); }

    public ParallelInscriberBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int parallel) {
        super((BlockEntityType<InscriberBlockEntity>) type, pos, state);
        this.parallel = parallel;
    }
    @Override
    public IUpgradeInventory getUpgrades() {
        IUpgradeInventory original = super.getUpgrades();
        // Field initializers have not run yet during that call, so the wrapper is only built on
        // the first later call.
        if (multiplicationUpgrade == null) return original; // base constructor invokes this too
        if (dedicatedNativeUpgrades == null) dedicatedNativeUpgrades = new InscriberUpgradeInventory(original);
        return dedicatedNativeUpgrades;
    }

    @Override
    public TickRateModulation tickingRequest(IGridNode node, int elapsed) {
        // When MachineTime refuses entry, nothing happens and the tick rate stays the same.
        if (!MachineTime.enter(this)) return TickRateModulation.SAME;
        IUpgradeInventory nativeUpgrades = super.getUpgrades();
        for (int slot = 0; slot < nativeUpgrades.size(); slot++) {
            ItemStack stack = nativeUpgrades.getStackInSlot(slot);
            // A card moves only while the dedicated slot is empty. Exactly one item is taken, and
            // the rest of the stack stays in the native slot.
            if (MultiplicationUpgrade.isCard(stack) && multiplicationUpgrade.isEmpty()) {
                multiplicationUpgrade.setItem(0, stack.copyWithCount(1));
                nativeUpgrades.setItemDirect(slot, stack.getCount() == 1
                        ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - 1));
            }
        }
        // When the upgrade's own tick reports false, base processing is skipped for this tick and
        // ticking slows down.
        if (!multiplicationUpgrade.tick()) return TickRateModulation.SLOWER;
        return super.tickingRequest(node, elapsed);
    }

    @Override
    public TickingRequest getTickingRequest(IGridNode node) {
        // While the upgrade has pending work, the node asks for awake inscriber-rate ticks instead
        // of the base request.
        return multiplicationUpgrade.hasPending()
                ? new TickingRequest(TickRates.Inscriber, false)
                : super.getTickingRequest(node);
    }

    public int parallelLimit() { return parallel; }
    /**
     * 512 for a parallel of 8, and 1024 otherwise.
     */
    public int outputCapacity() { return parallel == 8 ? 512 : 1024; }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ItemStack output = getInternalInventory().getStackInSlot(3);
        int count = output.getCount();
        try {
            // The base save sees a count of 1. The finally block restores the real count even if
            // saving throws, and count > 0 skips the restore for an empty slot.
            if (!output.isEmpty()) output.setCount(1);
            super.saveAdditional(tag, registries);
            multiplicationUpgrade.save(tag, registries);
        } finally {
            if (count > 0) output.setCount(count);
        }
        // Written after the restore, so the tag always holds the real count, which is 0 when the
        // slot is empty.
        tag.putInt("ParallelOutputCount", count);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        multiplicationUpgrade.load(tag, registries);
        ItemStack output = getInternalInventory().getStackInSlot(3);
        // Restores the count only when a loaded output stack exists and the tag holds an int. A
        // negative stored value becomes 0.
        if (!output.isEmpty() && tag.contains("ParallelOutputCount", Tag.TAG_INT))
            output.setCount(Math.max(0, tag.getInt("ParallelOutputCount")));
    }

    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        ArrayList<ItemStack> contents = new ArrayList<>();
        super.addAdditionalDrops(level, pos, contents);
        contents.addAll(multiplicationUpgrade.takeDrops());
        // Splits each drop into stacks no larger than the item's max stack size. For example, 1000
        // items with a max of 64 become 15 stacks of 64 and one stack of 40.
        for (ItemStack stack : contents) {
            int remaining = stack.getCount();
            while (remaining > 0) {
                int amount = Math.min(remaining, stack.getMaxStackSize());
                drops.add(stack.copyWithCount(amount));
                remaining -= amount;
            }
        }
    }
}
