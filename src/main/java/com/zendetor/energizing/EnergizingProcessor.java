/*
 * Runs one Energizing craft at a time over a container whose slots 16–24 hold inputs and slot 25
 * the output. tick re-checks recipes only when the recipe list instance or the input snapshot
 * changes. It keeps the in-progress recipe if that still matches; otherwise it takes the first
 * recipe whose plan fits. It then draws energy each tick until paid reaches cost, consumes the
 * planned inputs and delivers the output. Only recipe id, paid, cost and output are saved; after
 * load the empty snapshot forces a fresh check.
 */
package com.zendetor.energizing;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.config.PowerUnit;
import appeng.api.networking.energy.IAEPowerStorage;

import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationOutputs;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Resumable Energizing cycle whose progress is persisted. */
public final class EnergizingProcessor {
    private ResourceLocation recipe;
    private long paid;
    private long cost;
    private ItemStack output = ItemStack.EMPTY;
    /**
     * checkedRecipes is compared by identity; checkedInputs holds copies of the nine input slots
     * from the last check.
     */
    private List<EnergizingRecipes.Entry> checkedRecipes;
    private List<ItemStack> checkedInputs;
    private EnergizingRecipes.Entry selected;
    /**
     * Items to remove from each input slot, as returned by EnergizingRecipes.plan; non-null
     * whenever selected is set.
     */
    private int[] plan;

    public int progress() {
        // Progress in hundredths of a percent: 2500 paid of 10000 gives 2500, capped at 10000 and
        // 0 while there is no cost.
        return cost > 0 ? (int) Math.min(10_000, paid / (double) cost * 10_000) : 0;
    }

    public long paid() { return paid; }
    public boolean hasWork() { return recipe != null; }

    public void reset() {
        clearWork();
        checkedRecipes = null;
        checkedInputs = null;
        selected = null;
        plan = null;
    }

    /**
     * Clears only the saved work, leaving the cached check in place; reset also drops the cache,
     * forcing a re-check on the next tick.
     */
    private void clearWork() {
        recipe = null;
        cost = 0;
        paid = 0;
        output = ItemStack.EMPTY;
    }

    /** Drops in-progress work and the cached input check once the inputs are emptied. */
    public void onEmpty(Container inventory) {
        // setChanged is called only when saved state is dropped; clearing the cache alone changes
        // nothing that is saved.
        if (recipe != null) {
            reset();
            inventory.setChanged();
        } else if (checkedInputs != null) {
            reset();
        }
    }

    private boolean sameInputs(Container inventory) {
        if (checkedInputs == null) return false;
        for (int slot = 0; slot < 9; slot++)
            if (!ItemStack.matches(checkedInputs.get(slot), inventory.getItem(16 + slot))) return false;
        return true;
    }

    public void tick(Container inventory, IAEPowerStorage energy, List<EnergizingRecipes.Entry> recipes,
                     boolean enabled, long transfer) {
        // A new list from EnergizingRecipes.all, for example after a cache rebuild, triggers a
        // re-check even when the inputs are the same.
        if (checkedRecipes != recipes || !sameInputs(inventory)) {
            checkedRecipes = recipes;
            List<ItemStack> snapshot = new ArrayList<>(9);
            for (int slot = 0; slot < 9; slot++) snapshot.add(inventory.getItem(16 + slot).copy());
            checkedInputs = List.copyOf(snapshot);
            selected = null;
            plan = null;
            // Resumes only if a recipe with the same id, the same energy cost and the same output
            // still plans against the inputs; otherwise the progress is cleared before searching
            // again.
            if (recipe != null)
                for (EnergizingRecipes.Entry entry : recipes)
                    if (entry.id().equals(recipe) && entry.energy() == cost
                            && ItemStack.matches(output, entry.output())) {
                        plan = EnergizingRecipes.plan(entry, inventory);
                        if (plan != null) selected = entry;
                        break;
                    }
            if (selected == null) {
                if (recipe != null) {
                    clearWork();
                    inventory.setChanged();
                }
                // The first entry in list order whose plan fits wins.
                for (EnergizingRecipes.Entry entry : recipes) {
                    plan = EnergizingRecipes.plan(entry, inventory);
                    if (plan != null) {
                        selected = entry;
                        break;
                    }
                }
                if (selected != null) {
                    recipe = selected.id();
                    cost = selected.energy();
                    output = selected.output().copy();
                    inventory.setChanged();
                }
            }
        }
        // Nothing runs until a recipe is selected, the machine is enabled and the rods give
        // positive transfer.
        if (selected == null || !enabled || transfer <= 0) return;
        ItemStack current = inventory.getItem(25);
        boolean multiplication = MultiplicationUpgrade.active(inventory);
        // Without the multiplication upgrade, the craft stalls if the output cannot fit slot 25:
        // too large on its own, different item or components already there, or a combined count
        // over the limit. With the upgrade these checks are skipped and delivery is left to
        // MultiplicationOutputs.
        if (!multiplication && output.getCount() > Math.min(inventory.getMaxStackSize(), output.getMaxStackSize())
                || !multiplication && !current.isEmpty()
                && (!ItemStack.isSameItemSameComponents(current, output)
                || current.getCount() + output.getCount() > Math.min(inventory.getMaxStackSize(),
                output.getMaxStackSize()))) return;
        int factor = MachineTime.rate();
        // transfer × rate, saturating at Long.MAX_VALUE, then capped by the remaining cost.
        long request = Math.min(transfer > Long.MAX_VALUE / factor ? Long.MAX_VALUE : transfer * factor, cost - paid);
        if (request > 0) {
            // Simulate first, then extract only the whole FE units that are available.
            double rawRatio = PowerUnit.FE.convertTo(PowerUnit.AE, 1.0);
            if (!Double.isFinite(rawRatio) || rawRatio <= 0) return;
            long available = (long) Math.min(request,
                    Math.floor(energy.extractAEPower(request * rawRatio, Actionable.SIMULATE,
                            PowerMultiplier.ONE) / rawRatio));
            if (available <= 0) return;
            double rawTaken = energy.extractAEPower(available * rawRatio, Actionable.MODULATE,
                    PowerMultiplier.ONE);
            // The 1e-7 margin lets a float result such as 599.9999999 count as 600 FE, capped at
            // what was requested.
            paid += Math.min(available, (long) Math.floor(rawTaken / rawRatio + 1.0E-7));
            inventory.setChanged();
        }
        if (paid < cost) return;

        for (int slot = 0; slot < 9; slot++)
            if (plan[slot] > 0) inventory.removeItem(16 + slot, plan[slot]);
        MultiplicationOutputs.deliver(inventory, new int[]{25},
                List.of(MultiplicationUpgrade.product(inventory, output, 1)));
        reset();
        inventory.setChanged();
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // An idle processor saves an empty tag.
        if (recipe != null) {
            tag.putString("Recipe", recipe.toString());
            tag.putLong("PaidFE", paid);
            tag.putLong("CostFE", cost);
            tag.put("Output", output.save(provider));
        }
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        reset();
        recipe = ResourceLocation.tryParse(tag.getString("Recipe"));
        cost = Math.max(0, tag.getLong("CostFE"));
        // paid is kept between 0 and the loaded cost; a missing or unparsable recipe or an empty
        // output resets everything.
        paid = Math.clamp(tag.getLong("PaidFE"), 0, cost);
        output = ItemStack.parseOptional(provider, tag.getCompound("Output"));
        if (recipe == null || output.isEmpty()) reset();
    }
}
