/*
 * Exposes one face of an adaptive machine as ME storage. Item and fluid keys pass to wrappers for
 * the block's item and fluid handlers on that side, while the Data Flow key is kept as wrapped
 * generic stacks in the machine's input slots. Insert picks the data slot to grow and caps the
 * total at machine capacity; a simulated insert also checks that fluid and ingredients could be
 * fed for the first data-flow recipe. Listing sums those wrapped stacks, and Data Flow cannot be
 * extracted here.
 */
package com.zendetor.adaptive;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.parts.automation.ForgeExternalStorageStrategy;

import com.zendetor.AdaptiveCompactFactoryBlockEntity;
import com.zendetor.integration.FakeDataFlow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * External ME storage for an adaptive machine: items and fluids are delegated to AE2's
 * external storage strategies, and Data Flow is stored as a wrapped stack in one of the
 * machine's input slots. Inserting Data Flow is only accepted when the matching recipe's
 * fluid and item inputs could also be inserted.
 */
public final class AdaptiveDataFlowStorage implements MEStorage {
    private final AdaptiveCompactFactoryBlockEntity machine;
    private final Direction side;
    private final MEStorage items;
    private final MEStorage fluids;

    private AdaptiveDataFlowStorage(AdaptiveCompactFactoryBlockEntity machine, Direction side,
                                    MEStorage items, MEStorage fluids) {
        this.machine = machine;
        this.side = side;
        this.items = items;
        this.fluids = fluids;
    }

    /**
     * Returns null on the client, for non-REAL machines or when the Data Flow key is unavailable,
     * so callers must handle a missing storage.
     */
    public static MEStorage create(AdaptiveCompactFactoryBlockEntity machine, Direction side) {
        if (!(machine.getLevel() instanceof ServerLevel level) || machine.kind() != AdaptiveKind.REAL
                || FakeDataFlow.key() == null) return null;
        BlockPos pos = machine.getBlockPos();
        var items = ForgeExternalStorageStrategy.createItem(level, pos, side).createWrapper(false, () -> {});
        var fluids = ForgeExternalStorageStrategy.createFluid(level, pos, side).createWrapper(false, () -> {});
        return new AdaptiveDataFlowStorage(machine, side, items, fluids);
    }

    public Component getDescription() {
        return machine.getDisplayName();
    }

    private MEStorage standard(AEKey key) {
        // Null for any other key type, which sends the key to the Data Flow path or refuses it.
        return key instanceof AEItemKey ? items : key instanceof AEFluidKey ? fluids : null;
    }

    @Override
    public long insert(AEKey key, long amount, Actionable mode, IActionSource source) {
        MEStorage standard = standard(key);
        if (standard != null) return standard.insert(key, amount, mode, source);
        // Data Flow is refused while slot 9 holds anything.
        if (amount <= 0 || !key.equals(FakeDataFlow.key()) || machine.kind() != AdaptiveKind.REAL
                || machine.isRemoved() || !machine.getItem(9).isEmpty()) return 0;
        var recipe = corrosionRecipe();
        if (recipe == null) return 0;
        int target = -1;
        int empty = -1;
        long amountToStore = 0;
        long freeData = machine.capacity();
        // The first slot holding a single wrapped data stack becomes the target, and all such
        // stacks count against capacity; an empty slot is used only when none exists. Example:
        // capacity 1000 with 300 and 200 stored leaves 500 free, so inserting 400 grows the 300
        // stack to 700, while 600 is refused.
        for (int i = 0; i < machine.kind().inputs; i++) {
            var stack = machine.getItem(i);
            if (stack.isEmpty() && empty == -1) empty = i;
            var data = FakeDataFlow.wrappedData(stack);
            if (data == null || stack.getCount() != 1) continue;
            freeData -= Math.min(freeData, data.amount());
            if (target == -1) {
                target = i;
                amountToStore = data.amount();
            }
        }
        if (target == -1) target = empty;
        if (target == -1 || amount > freeData) return 0;
        if (mode.isSimulate()) {
            // Simulation needs inputs for every recipe copy: 250 data at 100 per recipe means 3
            // copies, so three times the fluid amount must fill in full and three times the
            // ingredient count must fit.
            long copies = Math.ceilDiv(amount, recipe.dataFlow());
            var water = recipe.fluidInput();
            long neededWater = copies * water.getAmount();
            if (neededWater > machine.capacity() || machine.getFluidHandler(side).fill(water.copyWithAmount((int) neededWater),
                    IFluidHandler.FluidAction.SIMULATE) != neededWater) return 0;
            var ingredient = recipe.inputs().getFirst();
            long remainingRequired = copies * ingredient.getCount();
            var inventory = machine.getAutomationInventory(side);
            for (int i = 0; i < machine.kind().inputs && remainingRequired > 0; i++) {
                if (i == target) continue;
                var desired = ingredient.copyWithCount((int) Math.min(remainingRequired, Integer.MAX_VALUE));
                // Each other input slot subtracts what it would accept; the target is skipped
                // because it holds the data stack.
                remainingRequired -= desired.getCount() - inventory.insertItem(i, desired, true).getCount();
            }
            if (remainingRequired > 0) return 0;
        } else machine.setItem(target, GenericStack.wrapInItemStack(new GenericStack(key, amountToStore + amount)));
        return amount;
    }

    /**
     * Picks the first REAL native recipe that is a FakeRecipes.Entry with positive data flow; with
     * none, insert refuses Data Flow.
     */
    private FakeRecipes.Entry corrosionRecipe() {
        return NativeRecipes.all(machine.getLevel(), AdaptiveKind.REAL).stream()
                .map(NativeRecipes.Entry::nativeRecipe)
                .filter(available -> available instanceof FakeRecipes.Entry fake && fake.dataFlow() > 0)
                .map(FakeRecipes.Entry.class::cast).findFirst().orElse(null);
    }

    @Override
    public long extract(AEKey key, long amount, Actionable mode, IActionSource source) {
        var standard = standard(key);
        // Only items and fluids can be extracted; Data Flow always reports zero.
        return standard == null ? 0 : standard.extract(key, amount, mode, source);
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        if (items != null) items.getAvailableStacks(out);
        if (fluids != null) fluids.getAvailableStacks(out);
        if (machine.kind() != AdaptiveKind.REAL) return;
        long cap = machine.capacity();
        long amount = 0;
        var inventory = machine.getAutomationInventory(side);
        // Counts wrapped data through the side's automation inventory, clamped to capacity, and
        // stops once capacity is reached; as in insert, stacks with a count other than one are
        // ignored.
        for (int i = 0; i < machine.kind().inputs && amount < cap; i++) {
            var stack = inventory.getStackInSlot(i);
            var data = FakeDataFlow.wrappedData(stack);
            if (data != null && stack.getCount() == 1) amount += Math.min(cap - amount, data.amount());
        }
        if (amount > 0) out.add(FakeDataFlow.key(), amount);
    }
}
