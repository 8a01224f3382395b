/*
 * Runs one brewing job over a container whose slots 0 to 2 hold bottles, slot 3 the ingredient and
 * slots 4 to 6 the outputs. Each tick call first delivers any held crafting remainder, then
 * resolves a result through BrewingRecipes and restarts progress when inputs or result change.
 * Once the duration elapses it charges AE energy, fills the outputs and consumes the inputs.
 * Progress, the input snapshot and the unsent remainder carry over between calls, and save and
 * load persist all three.
 */
package com.zendetor.brewing;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IAEPowerStorage;

import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationOutputs;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.List;
import java.util.function.ToLongBiFunction;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.level.Level;

public final class BrewingProcessor {
    /**
     * Energy charged per paid brew when a recipe gives no cost of its own.
     */
    public static final int COST = 16_000;

    private int ticks;
    private int duration;
    private ItemStack pendingReturn = ItemStack.EMPTY;

    /**
     * Hands the held remainder to the caller and clears it here.
     */
    public ItemStack takePendingReturn() {
        var stack = pendingReturn;
        pendingReturn = ItemStack.EMPTY;
        return stack;
    }

    // Pushes as much of the held crafting remainder as the target accepts.
    private void flushReturn(Container inventory, ToLongBiFunction<ItemStack, Actionable> insert) {
        if (pendingReturn.isEmpty()) {
            return;
        }
        // The inserter gets a copy, and its reported amount is clamped to 0..count before
        // shrinking, so a negative or oversized report cannot corrupt the held stack.
        var accepted = (int) Math.clamp(insert.applyAsLong(pendingReturn.copy(), Actionable.MODULATE), 0L,
                pendingReturn.getCount());
        if (accepted > 0) {
            pendingReturn.shrink(accepted);
            inventory.setChanged();
        }
    }

    /**
     * Copies of slots 0 to 3 plus the expected result at index 4, taken when the current job
     * started; any difference restarts progress.
     */
    private NonNullList<ItemStack> snapshot = NonNullList.withSize(5, ItemStack.EMPTY);

    public int ticks() {
        return ticks;
    }

    public int duration() {
        return duration;
    }

    /**
     * pendingReturn is left untouched, so a remainder survives a reset.
     */
    public void reset() {
        ticks = 0;
        duration = 0;
        snapshot = NonNullList.withSize(5, ItemStack.EMPTY);
    }

    /**
     * Without a level, additive recipes are never looked up and only vanilla brewing results
     * apply.
     */
    public void tick(Container inventory, IAEPowerStorage energy, PotionBrewing brewing, boolean active,
            int normalDuration, ToLongBiFunction<ItemStack, Actionable> insertReturn) {
        tick(inventory, energy, brewing, null, active, normalDuration, insertReturn);
    }

    public void tick(Container inventory, IAEPowerStorage energy, PotionBrewing brewing, Level level, boolean active,
            int normalDuration, ToLongBiFunction<ItemStack, Actionable> insertReturn) {
        // A held remainder blocks all work; it is pushed only while active, and the job waits
        // until it is fully delivered.
        if (!pendingReturn.isEmpty()) {
            if (active) {
                flushReturn(inventory, insertReturn);
            }
            if (!pendingReturn.isEmpty()) {
                return;
            }
        }

        // All three bottle slots must hold identical single items; a stack of two in slot 0, or
        // any differing slot, yields no result.
        var first = inventory.getItem(0);
        var equal = first.getCount() == 1;
        for (int i = 1; i < 3; i++) {
            equal &= ItemStack.matches(first, inventory.getItem(i));
        }
        var ingredient = inventory.getItem(3);
        var additive = equal && level != null ? BrewingRecipes.find(level, first, ingredient) : null;
        var result = !equal ? ItemStack.EMPTY
                : level == null ? BrewingRecipes.result(brewing, first, ingredient)
                : additive == null ? ItemStack.EMPTY : additive.output();
        // With no valid recipe an in-progress job is dropped, marking the container changed only
        // if there was one.
        if (result.isEmpty()) {
            if (duration != 0) {
                reset();
                inventory.setChanged();
            }
            return;
        }

        // Filling a glass bottle is free: it needs one tick, costs nothing and leaves the
        // ingredient in place.
        var free = additive == null ? first.is(Items.GLASS_BOTTLE) : additive.free();
        var fee = additive == null
                ? (free ? 0.0 : COST)
                : additive.energy();
        var needed = free ? 1 : normalDuration;
        // Progress carries over only if the duration, result and all four input slots still match
        // the snapshot; e.g. normalDuration changing from 400 to 380 restarts from zero.
        var same = duration == needed && ItemStack.matches(snapshot.get(4), result);
        for (int i = 0; i < 4; i++) {
            same &= ItemStack.matches(snapshot.get(i), inventory.getItem(i));
        }
        if (!same) {
            ticks = 0;
            duration = needed;
            for (int i = 0; i < 4; i++) {
                snapshot.set(i, inventory.getItem(i).copy());
            }
            snapshot.set(4, result.copy());
            inventory.setChanged();
        }

        // Without enough stored power nothing advances; the fee is checked here but deducted only
        // at completion.
        if (!active || energy.getAECurrentPower() < fee) {
            return;
        }
        // Each output must be empty or hold the same result below min(64, stack limit); a paid
        // brew with the multiplication upgrade skips this and delivers through
        // MultiplicationOutputs.
        for (int i = 4; i < 7 && (free || !MultiplicationUpgrade.active(inventory)); i++) {
            var output = inventory.getItem(i);
            if (!output.isEmpty() && (!ItemStack.isSameItemSameComponents(output, result)
                    || output.getCount() >= Math.min(64, result.getMaxStackSize()))) {
                return;
            }
        }
        // Only paid brews consume the ingredient, so only they produce its crafting remainder.
        var remainder = !free && ingredient.hasCraftingRemainingItem()
                ? ingredient.getCraftingRemainingItem() : ItemStack.EMPTY;
        if (!remainder.isEmpty() && remainder.getCount() > remainder.getMaxStackSize()) {
            return;
        }

        ticks = MachineTime.advance(ticks, duration);
        inventory.setChanged();
        if (ticks < duration) {
            return;
        }
        // If the whole remainder cannot be inserted, ticks stay at duration and completion is
        // retried next tick.
        if (!remainder.isEmpty() && insertReturn.applyAsLong(remainder.copy(), Actionable.SIMULATE) < remainder.getCount()) {
            return;
        }
        if (fee > 0) {
            energy.extractAEPower(fee, Actionable.MODULATE, PowerMultiplier.ONE);
        }
        // Bottle slot i feeds output slot 4 + i, adding one to whatever the check above allowed
        // there.
        for (int i = 0; i < 3; i++) {
            inventory.setItem(i, ItemStack.EMPTY);
            if (!free && MultiplicationUpgrade.active(inventory)) {
                continue;
            }
            var output = inventory.getItem(4 + i);
            inventory.setItem(4 + i, result.copyWithCount(output.getCount() + 1));
        }
        if (!free && MultiplicationUpgrade.active(inventory)) {
            // A single delivery of the boosted count of three results replaces the per-slot
            // increments.
            MultiplicationOutputs.deliver(inventory, new int[] { 4, 5, 6 },
                    List.of(result.copyWithCount(Math.toIntExact(MultiplicationUpgrade.boost(3L)))));
        }
        if (!free) {
            inventory.setItem(3, ItemStack.EMPTY);
        }
        // The remainder is kept before reset and offered at once; any refused part stays held and
        // blocks the next job.
        pendingReturn = remainder.copy();
        reset();
        inventory.setChanged();
        flushReturn(inventory, insertReturn);
    }

    public CompoundTag save(HolderLookup.Provider lookup) {
        var tag = new CompoundTag();
        tag.putInt("Ticks", ticks);
        tag.putInt("Duration", duration);
        ContainerHelper.saveAllItems(tag, snapshot, lookup);
        if (!pendingReturn.isEmpty()) {
            tag.put("PendingReturn", pendingReturn.save(lookup));
        }
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider lookup) {
        pendingReturn = ItemStack.parseOptional(lookup, tag.getCompound("PendingReturn"));
        reset();
        // Duration is clamped to 0..400 and ticks to 0..duration, so a loaded state never shows
        // progress past completion.
        duration = Math.clamp(tag.getInt("Duration"), 0, 400);
        ticks = Math.clamp(tag.getInt("Ticks"), 0, duration);
        ContainerHelper.loadAllItems(tag, snapshot, lookup);
    }
}
