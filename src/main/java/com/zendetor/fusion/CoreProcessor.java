/*
 * Runs one Fusion Core craft over many ticks. Each tick it picks the first recipe whose prepare
 * callback yields a batch for the live 18-slot inventory, draws that batch's AE cost from storage
 * in step with progress, and passes the batch to the complete callback once the duration is
 * reached. A match cache (the recipe list object, the limit and an inventory copy) skips
 * rescanning while nothing changes. A separate start snapshot decides whether the running craft
 * carries on or restarts. save and load keep only the running craft, and the match cache is
 * rebuilt after loading.
 */
package com.zendetor.fusion;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.config.PowerUnit;
import appeng.api.networking.energy.IAEPowerStorage;

import com.zendetor.AdaptiveCompactFactoryBlockEntity;
import com.zendetor.processing.MachineTime;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

/** Performs recipe planning and AE-funded execution for a Fusion Core. */
public final class CoreProcessor {
    /**
     * Id of the craft in progress; null means idle, and save then writes an empty tag.
     */
    private ResourceLocation recipeId;
    /**
     * Inventory copy taken when the current craft started; any difference from the live slots
     * restarts the craft and its payment.
     */
    private NonNullList<ItemStack> snapshot;
    /**
     * Recipe list last scanned, compared by identity, so a new list object forces a rescan even
     * with equal contents.
     */
    private List<CoreRecipe> matchedGeneration;
    /**
     * Inventory copy at the last scan; set to null to force the next advance to rescan.
     */
    private NonNullList<ItemStack> matchedInputs;
    private CoreRecipe matched;
    private int ticks;
    private int duration;
    private int copies;
    /**
     * AE already drawn for the current craft, kept across ticks where extraction falls short.
     */
    private double paidAE;
    private double costAE;
    private int matchedLimit;

    public int ticks() { return ticks; }
    public int duration() { return duration; }
    public double paidAE() { return paidAE; }
    /**
     * A craft counts as running only once something was paid or ticks progressed, so a freshly
     * chosen recipe with nothing drawn reports false.
     */
    public boolean working() { return recipeId != null && (paidAE > 0 || ticks > 0); }

    /** Advances one tick for a single-copy recipe. */
    public void tick(
        Container inventory,
        CoreEnergyStorage energy,
        List<CoreRecipe> recipes,
        Function<CoreRecipe, CoreRecipe.Plan> prepare,
        int requiredTicks,
        Consumer<CoreRecipe.Plan> complete,
        Runnable dirty
    ) {
        // Adapts single-result callbacks to the batch path with a limit of 1: the copy count given
        // to prepare is ignored, a plan becomes a one-result batch, and completion unwraps the
        // first result back into a plan.
        tickBatch(inventory, energy, recipes, (recipe, ignored) -> {
            var plan = prepare.apply(recipe);
            return plan == null
                ? null
                : new CoreRecipe.Batch(List.of(plan.result()), plan.materialsAfter(), plan.centerAfter());
        }, requiredTicks, 1, batch -> complete.accept(
            new CoreRecipe.Plan(
                batch.results().getFirst(),
                batch.materialsAfter(),
                batch.centerAfter())), dirty);
    }

    public void tickBatch(
        Container inventory,
        IAEPowerStorage energy,
        List<CoreRecipe> recipes,
        BiFunction<CoreRecipe, Integer, CoreRecipe.Batch> prepare,
        int requiredTicks,
        int limit,
        Consumer<CoreRecipe.Batch> complete,
        Runnable dirty
    ) {
        int oldTicks = ticks;
        int oldDuration = duration;
        double oldPaid = paidAE;
        ResourceLocation oldId = recipeId;
        advance(inventory, energy, recipes, prepare, requiredTicks, limit, complete);
        // Only ticks, duration, paid AE and the recipe id are compared, so a tick that draws
        // nothing and makes no progress does not call dirty.
        if (oldTicks != ticks || oldDuration != duration || oldPaid != paidAE
            || !Objects.equals(oldId, recipeId)) {
            dirty.run();
        }
    }

    private void advance(
        Container inventory,
        IAEPowerStorage energy,
        List<CoreRecipe> recipes,
        BiFunction<CoreRecipe, Integer, CoreRecipe.Batch> prepare,
        int requiredTicks,
        int limit,
        Consumer<CoreRecipe.Batch> complete
    ) {
        // The first recipe for which prepare returns a batch wins, so list order sets priority.
        if (matchedGeneration != recipes || matchedLimit != limit || !same(matchedInputs, inventory)) {
            matchedGeneration = recipes;
            matchedLimit = limit;
            matchedInputs = copy(inventory);
            matched = recipes.stream()
                .filter(recipe -> prepare.apply(recipe, limit) != null)
                .findFirst()
                .orElse(null);
        }
        if (matched == null) {
            reset();
            return;
        }
        // The running craft continues only if the same recipe still matches, the inventory equals
        // the start snapshot and its copies fit the limit; prepare is then asked for exactly that
        // many copies instead of the full limit.
        boolean sameWork = matched.id().equals(recipeId) && same(snapshot, inventory) && copies <= limit;
        var plan = prepare.apply(matched, sameWork ? copies : limit);
        // A matched recipe that no longer prepares drops the craft and clears the scan cache so
        // the next tick looks again.
        if (plan == null) {
            reset();
            matchedInputs = null;
            return;
        }
        if (!sameWork || plan.copies() != copies) {
            // Cost is the recipe's FE converted to AE times the planned copies; a non-finite or
            // negative result leaves the core idle.
            double requiredAE = PowerUnit.FE.convertTo(PowerUnit.AE, matched.energyFE()) * plan.copies();
            if (!Double.isFinite(requiredAE) || requiredAE < 0) {
                reset();
                return;
            }
            // Starting or resizing a craft goes through reset, which zeroes ticks, duration and
            // paidAE, so a changed copy count restarts progress and discards AE already paid.
            reset();
            recipeId = matched.id();
            snapshot = copy(inventory);
            costAE = requiredAE;
            copies = plan.copies();
        }
        if (duration != requiredTicks) {
            duration = requiredTicks;
            ticks = 0;
        }
        int nextTick = MachineTime.advance(matched.id(), ticks, duration);
        // Payment follows progress linearly: with costAE 100, duration 20 and nextTick 5 the
        // target is 25; the last tick targets the whole cost so no rounding remainder is left.
        double target = nextTick >= duration ? costAE : costAE * nextTick / duration;
        double due = Math.max(0, target - paidAE);
        if (due > 0) {
            // MODULATE removes the power; a partial draw stays in paidAE but ticks do not advance,
            // so the rest is asked for again next tick.
            double taken = energy.extractAEPower(due, Actionable.MODULATE, PowerMultiplier.ONE);
            paidAE += taken;
            if (taken < due) return;
            // Lifts paidAE to the target when the draw covered it, absorbing floating-point
            // shortfall.
            paidAE = Math.max(paidAE, target);
        }
        ticks = nextTick;
        // After completion ticks and duration keep their values, but with recipeId and
        // matchedInputs null the next advance rescans and reset restarts progress.
        if (ticks >= duration) {
            complete.accept(plan);
            MachineTime.completed(copies);
            recipeId = null;
            snapshot = null;
            paidAE = 0;
            costAE = 0;
            copies = 0;
            matchedInputs = null;
        }
    }

    public void idle(Runnable dirty) {
        // Marks dirty only when some state was set, so repeated idle calls stay quiet; the match
        // cache is kept.
        if (recipeId != null || ticks != 0 || duration != 0) {
            reset();
            dirty.run();
        }
    }

    private void reset() {
        recipeId = null;
        snapshot = null;
        ticks = 0;
        duration = 0;
        copies = 0;
        paidAE = 0;
        costAE = 0;
    }

    private static boolean same(List<ItemStack> items, Container inventory) {
        // Compares the first 18 slots by item, count and components; a null or wrongly sized list
        // never matches.
        if (items == null || items.size() != 18) return false;
        for (int i = 0; i < 18; i++) {
            if (!ItemStack.matches(items.get(i), inventory.getItem(i))) return false;
        }
        return true;
    }

    private static NonNullList<ItemStack> copy(Container inventory) {
        var out = NonNullList.withSize(18, ItemStack.EMPTY);
        for (int i = 0; i < 18; i++) out.set(i, inventory.getItem(i).copy());
        return out;
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        if (recipeId != null) {
            tag.putString("Recipe", recipeId.toString());
            tag.putInt("Ticks", ticks);
            tag.putInt("Duration", duration);
            tag.putDouble("PaidAE", paidAE);
            tag.putDouble("CostAE", costAE);
            tag.putInt("Copies", copies);
            // Stacks above their normal maximum are written with the factory's own encoder as an
            // ExpandedInputs list in slot order; otherwise the standard container format is used.
            if (snapshot.stream().anyMatch(stack -> stack.getCount() > stack.getMaxStackSize())) {
                var list = new ListTag();
                for (var stack : snapshot) {
                    list.add(AdaptiveCompactFactoryBlockEntity.saveStack(stack, registries));
                }
                tag.put("ExpandedInputs", list);
            } else {
                ContainerHelper.saveAllItems(tag, snapshot, registries);
            }
        }
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        reset();
        matchedGeneration = null;
        matchedInputs = null;
        matched = null;
        // The scan cache was cleared above, so the first advance after loading rescans, and the
        // restored snapshot decides whether saved progress carries on.
        recipeId = ResourceLocation.tryParse(tag.getString("Recipe"));
        if (recipeId == null) return;
        // Clamping means Duration 0 becomes 1, and Ticks 200 with Duration 100 becomes 99, so a
        // loaded craft is never already complete.
        duration = Math.clamp(tag.getInt("Duration"), 1, 160);
        copies = Math.clamp(tag.getInt("Copies"), 1, 8);
        ticks = Math.clamp(tag.getInt("Ticks"), 0, duration - 1);
        costAE = tag.getDouble("CostAE");
        paidAE = tag.getDouble("PaidAE");
        // Costs that are not finite, are negative, or were paid beyond the total discard the saved
        // craft.
        if (!Double.isFinite(costAE) || !Double.isFinite(paidAE)
            || costAE < 0 || paidAE < 0 || paidAE > costAE) {
            reset();
            return;
        }
        snapshot = NonNullList.withSize(18, ItemStack.EMPTY);
        if (tag.contains("ExpandedInputs", net.minecraft.nbt.Tag.TAG_LIST)) {
            var list = tag.getList("ExpandedInputs", net.minecraft.nbt.Tag.TAG_COMPOUND);
            // An expanded list must hold exactly one entry per snapshot slot, or the craft is
            // discarded.
            if (list.size() != snapshot.size()) {
                reset();
                return;
            }
            for (int i = 0; i < list.size(); i++) {
                snapshot.set(i, AdaptiveCompactFactoryBlockEntity.loadStack(list.getCompound(i), registries));
            }
        } else {
            ContainerHelper.loadAllItems(tag, snapshot, registries);
        }
    }
}
