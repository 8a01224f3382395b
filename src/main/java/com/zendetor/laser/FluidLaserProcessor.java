/*
 * Runs the fluid laser's three output lanes on a shared cycle. Each tick, refresh re-reads the
 * host's item slots and, when they, the recipe list or the multiplication state change, picks at
 * most one recipe per lane and derives its output amount and interval. A signature of the whole
 * setup, taken when a cycle starts, lets that cycle be dropped if the setup later differs. A cycle
 * runs until the nearest lane is due, never shorter than the upgrades' minimum, then hands the
 * planned fluids to Host.commit. Per-lane elapsed counters carry progress across cycles, and
 * save/load persist them together with the current cycle.
 */
package com.zendetor.laser;

import com.zendetor.latex.LatexUpgrades;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public final class FluidLaserProcessor {
    /**
     * Owns the slots and the three tanks; the processor only reads tanks through tankContents and
     * passes finished output to commit.
     */
    public interface Host extends Container {
        FluidStack tankContents(int index);

        boolean powered();

        /**
         * The energy-aware variants fall back to the plain ones, so a host overrides only what it
         * needs.
         */
        default boolean powered(double energyPerTick) {
            return powered();
        }

        void commit(FluidStack[] results);

        default void commit(FluidStack[] results, double energyPerTick) {
            commit(results);
        }

        void dirty();
    }

    /**
     * Tank limit in mB; without multiplication, any tank at this level halts the laser.
     */
    public static final int CAPACITY = 64_000;
    /**
     * Energy value that signature leaves out, recording a recipe's energy only when it differs.
     */
    public static final int COST = 4_000;

    private static FluidStack[] empty() {
        return new FluidStack[] { FluidStack.EMPTY, FluidStack.EMPTY, FluidStack.EMPTY };
    }

    /**
     * Ticks each lane has built up toward its interval, kept across cycles and capped at 333.
     */
    private final int[] elapsed = new int[3];
    /**
     * Setup snapshot taken when a cycle starts; non-null means a cycle is in progress.
     */
    private CompoundTag signature;
    /**
     * Recipe list seen at the last refresh, compared by reference.
     */
    private List<FluidLaserRecipes.Entry> catalog;
    /**
     * Copies of the slot contents from the last refresh, used to spot changes.
     */
    private final ItemStack[] inputs = new ItemStack[FluidLaserSlots.SIZE];
    /**
     * Recipe chosen per lane, null when the lane is idle; results, amounts and intervals only hold
     * meaningful values at indices with a candidate.
     */
    private final FluidLaserRecipes.Entry[] candidates = new FluidLaserRecipes.Entry[3];
    private final FluidStack[] results = empty();
    private final int[] amounts = new int[3];
    private final int[] intervals = new int[3];
    private int minimumTicks;
    /**
     * Multiplication state at the last refresh; a change forces a recompute.
     */
    private boolean multiplied;
    /**
     * True when refresh found a recipe for at least one lane.
     */
    private boolean any;
    private int ticks;
    private int duration;
    /**
     * Fluids the current cycle will commit; lanes not due this cycle stay empty.
     */
    private FluidStack[] planned = empty();

    public int ticks() {
        return ticks;
    }

    public int duration() {
        return duration;
    }

    public boolean hasWork() {
        return signature != null;
    }

    /**
     * Example: drilling 4 and parallel 2 give (10 + 20) × 2 = 60; inputs are clamped to 1..36 and
     * 1..7, so results range from 15 to 1330.
     */
    public static int amount(int drilling, int parallel) {
        return (10 + 5 * Math.clamp(drilling, 1, 36)) * Math.clamp(parallel, 1, 7);
    }

    public static int interval(int mB, int rate) {
        // Ticks needed to move mB at rate mB per 20 ticks, rounded up in long arithmetic: 60 mB at
        // rate 100 gives (1200 + 99) / 100 = 12. Integer.MAX_VALUE means no limit and yields 0.
        return rate == Integer.MAX_VALUE ? 0 : (int) ((20L * mB + rate - 1) / rate);
    }

    public void tick(Host host, boolean crafting, List<FluidLaserRecipes.Entry> recipes, HolderLookup.Provider lookup) {
        // With no crafting request and no cycle in progress there is nothing to recheck.
        if (!crafting && !hasWork()) {
            return;
        }
        boolean multiplication = MultiplicationUpgrade.active(host);
        boolean changedSetup = refresh(host, recipes, multiplication);
        // A cycle survives a setup change only if a fresh signature still equals the one taken at
        // its start.
        if (changedSetup && signature != null && !signature.equals(signature(host, candidates, lookup, multiplication))) {
            resetWork();
            host.dirty();
        }
        // When not crafting, the recheck above still drops stale work, but nothing advances.
        if (!crafting) {
            return;
        }
        // A full tank halts everything unless multiplication is active, which also skips the
        // per-lane room check below.
        if (!multiplication) {
            for (int slot = 0; slot < 3; slot++) {
                if (host.tankContents(slot).getAmount() >= CAPACITY) {
                    return;
                }
            }
        }
        // Idle lanes lose their accumulated progress.
        for (int slot = 0; slot < 3; slot++) {
            if (candidates[slot] == null) {
                elapsed[slot] = 0;
            }
        }
        // Power demand is the highest energy among lanes in the current plan, not their sum.
        double energyPerTick = 0.0;
        for (int slot = 0; slot < 3; slot++) {
            if (!planned[slot].isEmpty() && candidates[slot] != null) {
                energyPerTick = Math.max(energyPerTick, candidates[slot].energy());
            }
        }
        if (!host.powered(energyPerTick)) {
            return;
        }
        // No lane has a recipe, so any leftover cycle is discarded.
        if (!any) {
            if (duration != 0) {
                resetWork();
                host.dirty();
            }
            return;
        }
        // Starting a cycle: its length is the soonest any lane finishes, at least minimumTicks.
        // Example: intervals 12 and 30, elapsed 0 and 0, minimumTicks 5 give duration 12; lane 0
        // is planned, lane 1 is not and carries 12 elapsed into the next cycle.
        if (signature == null) {
            int next = Integer.MAX_VALUE;
            for (int slot = 0; slot < 3; slot++) {
                if (candidates[slot] != null) {
                    next = Math.min(next, Math.max(minimumTicks, intervals[slot] - elapsed[slot]));
                }
            }
            planned = empty();
            duration = next;
            ticks = 0;
            signature = signature(host, candidates, lookup, multiplication);
            for (int slot = 0; slot < 3; slot++) {
                // Every lane whose remaining interval fits in the duration produces this cycle, so
                // lanes due together share one commit.
                if (candidates[slot] != null && intervals[slot] - elapsed[slot] <= duration) {
                    planned[slot] = results[slot].copyWithAmount(amounts[slot]);
                }
            }
            host.dirty();
        }
        // Each active lane's tank must be empty or hold the same fluid with room for its amount;
        // otherwise the cycle pauses without advancing.
        for (int slot = 0; slot < 3; slot++) {
            if (candidates[slot] == null || multiplication) {
                continue;
            }
            FluidStack current = host.tankContents(slot);
            FluidStack result = results[slot];
            if (!(current.isEmpty() || FluidStack.isSameFluidSameComponents(current, result))
                    || current.getAmount() + amounts[slot] > CAPACITY) {
                return;
            }
        }
        if (ticks < duration) {
            // Elapsed grows by the ticks actually advanced, so unplanned lanes keep their progress
            // toward a later cycle.
            int advanced = MachineTime.advance(ticks, duration);
            for (int slot = 0; slot < 3; slot++) {
                if (candidates[slot] != null) {
                    elapsed[slot] = Math.min(333, elapsed[slot] + advanced - ticks);
                }
            }
            ticks = advanced;
            host.dirty();
        }
        // Completion can happen on the same tick the advance reached duration.
        if (ticks < duration) {
            return;
        }
        // The host receives copies of the plan; only lanes that produced restart their elapsed
        // count.
        host.commit(Arrays.stream(planned).map(FluidStack::copy).toArray(FluidStack[]::new), energyPerTick);
        for (int slot = 0; slot < 3; slot++) {
            if (!planned[slot].isEmpty()) {
                elapsed[slot] = 0;
            }
        }
        resetWork();
        host.dirty();
    }

    private boolean refresh(Host host, List<FluidLaserRecipes.Entry> recipes, boolean multiplication) {
        // catalog is compared by reference, so a rebuilt list with equal contents still forces a
        // recompute.
        boolean dirtyInput = catalog != recipes || multiplied != multiplication;
        for (int slot = 0; slot < inputs.length; slot++) {
            var current = host.getItem(slot);
            if (inputs[slot] == null || !ItemStack.matches(inputs[slot], current)) {
                inputs[slot] = current.copy();
                dirtyInput = true;
            }
        }
        if (!dirtyInput) {
            return false;
        }
        catalog = recipes;
        multiplied = multiplication;
        Arrays.fill(candidates, null);
        any = false;
        for (FluidLaserRecipes.Entry recipe : recipes) {
            int slot = recipe.lane();
            // The first recipe in list order wins a lane; a recipe is skipped if its lane is not
            // ready or if it names a lens that the lane's lens slot does not match.
            if (candidates[slot] != null || !FluidLaserSlots.ready(host, slot)
                    || !recipe.lens().isEmpty() && !recipe.lens().test(inputs[FluidLaserSlots.LENS + slot])) {
                continue;
            }
            candidates[slot] = recipe;
            any = true;
        }
        if (any) {
            // Upgrade stats apply to all lanes alike; the healing slot's tier sets the rate limit
            // used for intervals.
            LatexUpgrades.Stats upgrades = LatexUpgrades.stats(host, FluidLaserSlots.UPGRADE);
            minimumTicks = upgrades.ticks(true);
            int rate = FluidLaserSlots.rateLimit(FluidLaserSlots.healingTier(inputs[FluidLaserSlots.HEAL]));
            for (int slot = 0; slot < 3; slot++) {
                if (candidates[slot] != null) {
                    results[slot] = candidates[slot].fluid();
                    // Example: a 100 mB recipe with 4 drills gives base 120; at parallel 2 the
                    // output is 240 mB (base boosted first under multiplication), and the interval
                    // is computed for 240 mB because the boost does not lengthen it.
                    int base = results[slot].getAmount() + 5 * inputs[FluidLaserSlots.DRILL + slot].getCount();
                    amounts[slot] = Math.toIntExact((multiplication ? MultiplicationUpgrade.boost(base) : base)
                            * upgrades.parallel());
                    intervals[slot] = interval(base * upgrades.parallel(), rate);
                }
            }
        }
        // Reports a recompute even when the same recipes were chosen; tick then compares
        // signatures to decide whether the cycle survives.
        return true;
    }

    /**
     * Captures every slot item, each lane's recipe id, fluid and energy when it differs from COST,
     * plus the multiplication flag; lanes without a recipe add an empty compound so lane positions
     * stay aligned.
     */
    private static CompoundTag signature(Host host, FluidLaserRecipes.Entry[] candidates, HolderLookup.Provider lookup,
            boolean multiplication) {
        var tag = new CompoundTag();
        var items = new ListTag();
        var outputs = new ListTag();
        for (int slot = 0; slot < FluidLaserSlots.SIZE; slot++) {
            items.add(host.getItem(slot).saveOptional(lookup));
        }
        for (int slot = 0; slot < 3; slot++) {
            var entry = new CompoundTag();
            if (candidates[slot] != null) {
                entry.putString("Id", candidates[slot].id().toString());
                entry.put("Fluid", candidates[slot].fluid().save(lookup));
                if (candidates[slot].energy() != COST) {
                    entry.putDouble("Energy", candidates[slot].energy());
                }
            }
            outputs.add(entry);
        }
        tag.put("Items", items);
        tag.put("Outputs", outputs);
        tag.putBoolean("Multiplication", multiplication);
        return tag;
    }

    private void resetWork() {
        ticks = 0;
        duration = 0;
        signature = null;
        planned = empty();
    }

    /**
     * Elapsed is always saved; cycle fields only while a cycle exists.
     */
    public CompoundTag save(HolderLookup.Provider lookup) {
        var tag = new CompoundTag();
        tag.putIntArray("Elapsed", elapsed);
        if (signature != null) {
            tag.put("Signature", signature.copy());
            tag.putInt("Ticks", ticks);
            tag.putInt("Duration", duration);
            var fluids = new ListTag();
            for (FluidStack fluid : planned) {
                fluids.add(fluid.saveOptional(lookup));
            }
            tag.put("Planned", fluids);
        }
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider lookup) {
        resetWork();
        // Clearing catalog makes the next tick's refresh recompute candidates.
        catalog = null;
        Arrays.fill(elapsed, 0);
        int[] restored = tag.getIntArray("Elapsed");
        // Elapsed is restored only from a three-entry array, each value clamped to 0..333.
        if (restored.length == 3) {
            for (int slot = 0; slot < 3; slot++) {
                elapsed[slot] = Math.clamp(restored[slot], 0, 333);
            }
        }
        int savedDuration = tag.getInt("Duration");
        var fluids = tag.getList("Planned", Tag.TAG_COMPOUND);
        // The cycle is restored only with a duration of 1..333, three planned fluids and a
        // signature; any planned amount above 1995 or an all-empty plan also discards it, leaving
        // just the elapsed counters.
        if (savedDuration < 1 || savedDuration > 333 || fluids.size() != 3
                || !tag.contains("Signature", Tag.TAG_COMPOUND)) {
            return;
        }
        var plan = empty();
        boolean restoredAny = false;
        for (int slot = 0; slot < 3; slot++) {
            plan[slot] = FluidStack.parseOptional(lookup, fluids.getCompound(slot));
            if (plan[slot].getAmount() > 1995) {
                return;
            }
            restoredAny |= !plan[slot].isEmpty();
        }
        if (!restoredAny) {
            return;
        }
        signature = tag.getCompound("Signature").copy();
        planned = plan;
        duration = savedDuration;
        // Ticks are clamped into 0..duration.
        ticks = Math.clamp(tag.getInt("Ticks"), 0, savedDuration);
    }
}
