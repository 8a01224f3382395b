/*
 * Runs a timed fishing batch that samples loot, charges AE power for the draws that produced
 * items, and moves the drops into the first 27 slots of a container. A batch starts on a tick when
 * none is running; its duration, draw count, mode and multiplication flag are fixed at that point.
 * Once the timer ends and stored power covers every draw, all draws are sampled in one tick. The
 * drops are held in pending and marked paid, then retried on each later tick until they fit, after
 * which the state is reset. save and load persist this state so a paid batch survives a reload.
 */
package com.zendetor.fishing;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.api.stacks.AEItemKey;

import com.zendetor.processing.MachineProcessingRecipes;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationHost;
import com.zendetor.production.MultiplicationOutputs;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.IntFunction;
import java.util.stream.IntStream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class FishingProcessor {
    public static final int OUTPUTS = 27, COST_PER_DRAW = 8_000;
    /**
     * completedDraws counts draws sampled so far and successfulDraws only those that yielded
     * items; mode keeps the low two bits for the loot kind plus the BLOCK_UNSTACKABLE flag.
     */
    private int ticks, duration, draws, completedDraws, successfulDraws, mode;
    private boolean paid, multiplied;
    private final List<ItemStack> pending = new ArrayList<>();

    /**
     * Example: speed 2 and overload 1 give 200 - 60 - 40 = 100 ticks, and draws gives 1 + 2 + 2 =
     * 5.
     */
    public static int duration(int speed, int overload) { return 200 - 30 * speed - 40 * overload; }
    public static int draws(int speed, int overload) { return 1 + speed + 2 * overload; }
    public int ticks() { return ticks; }
    public int duration() { return duration; }
    /**
     * A nonzero duration marks a started batch, because reset zeroes it.
     */
    public boolean hasBatch() { return duration > 0; }
    /**
     * Returns copies so callers cannot alter the held drops, and an empty list until the batch has
     * been charged.
     */
    public List<ItemStack> paidDrops() { return paid ? pending.stream().map(ItemStack::copy).toList() : List.of(); }

    public void tick(Container inventory, IAEPowerStorage storage, boolean active, boolean rod, int speed, int overload, int selectedMode, IntFunction<List<ItemStack>> sampler, Runnable dirty) {
        // Passes a null level to the recipe catalog lookup.
        tick(inventory, storage, active, rod, speed, overload, selectedMode, sampler, dirty, null);
    }

    public void tick(Container inventory, IAEPowerStorage storage, boolean active, boolean rod, int speed, int overload, int selectedMode, IntFunction<List<ItemStack>> sampler, Runnable dirty, Level level) {
        if (!active || !rod) return;
        // After payment only delivery is retried, so a full output stalls the machine without
        // sampling or charging again.
        if (paid) {
            if (insertAll(inventory, pending)) { reset(); dirty.run(); }
            return;
        }

        // True when the BLOCK_UNSTACKABLE bit differs between the running batch and the current
        // selection.
        boolean auto = ((mode ^ selectedMode) & FishingLoot.BLOCK_UNSTACKABLE) != 0;
        // Changing that flag mid-batch swaps it into mode and discards sampled draws and drops,
        // but keeps the timer and the loot kind.
        if (hasBatch() && auto) { mode = mode & 3 | selectedMode & FishingLoot.BLOCK_UNSTACKABLE; successfulDraws = completedDraws = 0; pending.clear(); dirty.run(); }
        String operationName = switch ((hasBatch() ? mode : selectedMode) & 3) {
            case FishingLoot.FISH -> "fish";
            case FishingLoot.TREASURE -> "treasure";
            case FishingLoot.SPECIAL -> "special";
            default -> "normal";
        };
        ResourceLocation operation = ResourceLocation.parse("ae2mm:fishing/" + operationName);
        MachineProcessingRecipes.Catalog recipes = MachineProcessingRecipes.forMachine(level, "fishing");
        // A disallowed operation abandons any running batch.
        if (!recipes.allows(operation)) {
            if (hasBatch()) { reset(); dirty.run(); }
            return;
        }
        double cost = recipes.energy(operation, COST_PER_DRAW);
        // With no stored power a costed batch neither starts nor advances.
        if (cost > 0d && storage.getAECurrentPower() <= 0d) return;
        if (!hasBatch()) {
            duration = duration(speed, overload);
            var base = draws(speed, overload);
            draws = MachineTime.parallel(operation, base, duration, 32);
            // Power caps the parallel draw count but never goes below the base count. Example:
            // base 5, parallel 20, 80,000 stored at a cost of 8,000 gives min(20, max(5, 10)) =
            // 10.
            if (cost > 0d) draws = (int) Math.min(draws, Math.max(base, Math.floor(storage.getAECurrentPower() / cost)));
            mode = selectedMode;
            multiplied = MultiplicationUpgrade.active(inventory);
        }

        if (ticks < duration) { ticks = MachineTime.advance(operation, ticks, duration); dirty.run(); }
        // The full draws * cost must be stored before sampling, even though only successful draws
        // are charged later.
        if (ticks < duration || storage.getAECurrentPower() < (draws * cost)) return;

        while (completedDraws < draws) {
            var generated = sampler.apply(mode).stream().filter(stack -> !stack.isEmpty()).toList();
            if (!generated.isEmpty()) {
                var aggregated = new LinkedHashMap<AEItemKey, Long>();
                // Merges counts per item key; addExact throws instead of wrapping if a total
                // overflows a long.
                for (var output : generated) aggregated.merge(AEItemKey.of(output), (long) output.getCount(), Math::addExact);
                for (var output : aggregated.entrySet()) {
                    var key = output.getKey();
                    var template = key.toStack(1);
                    long remaining = multiplied ? MultiplicationUpgrade.boost(output.getValue()) : output.getValue();
                    while (remaining > 0) {
                        // Splits each total into stacks no larger than the item allows. For
                        // example, 100 of an item that stacks to 64 becomes 64 and 36.
                        int amount = (int) Math.min(remaining, template.getMaxStackSize());
                        pending.add(template.copyWithCount(amount));
                        remaining -= amount;
                    }
                }
                successfulDraws++;
            }
            completedDraws++;
            dirty.run();
        }
        // When every draw came up empty, the batch ends with no charge.
        if (successfulDraws == 0) { MachineTime.completed(draws); reset(); dirty.run(); return; }
        // Only the draws that produced items are paid for.
        storage.extractAEPower((double) successfulDraws * cost, Actionable.MODULATE, PowerMultiplier.ONE);
        paid = true;
        MachineTime.completed(draws);
        dirty.run();
        if (insertAll(inventory, pending)) { reset(); dirty.run(); }
    }

    private boolean insertAll(Container inventory, List<ItemStack> drops) {
        // With a multiplication host, delivery is handed off and always counts as success.
        if (multiplied && inventory instanceof MultiplicationHost) {
            MultiplicationOutputs.deliver(inventory, IntStream.range(0, OUTPUTS).toArray(), drops);
            return true;
        }
        // Works on copies of the output slots, so the container is only written when every drop
        // fits.
        var simulated = new ArrayList<ItemStack>();
        for (int slot = 0; slot < OUTPUTS; slot++) simulated.add(inventory.getItem(slot).copy());
        for (var drop : drops) {
            var leftover = drop.copy();
            for (int pass = 0; pass < 2 && !leftover.isEmpty(); pass++)
                for (int slot = 0; slot < OUTPUTS && !leftover.isEmpty(); slot++) {
                    var current = simulated.get(slot);
                    // The first pass only tops up stacks of the same item and components; the
                    // second only fills empty slots.
                    if (pass == 0 ? current.isEmpty() || !ItemStack.isSameItemSameComponents(current, leftover) : !current.isEmpty()) continue;
                    // The per-slot cap is the smaller of the container's limit and the item's own
                    // stack size.
                    int amount = Math.min(leftover.getCount(), Math.max(0, Math.min(inventory.getMaxStackSize(leftover), leftover.getMaxStackSize()) - current.getCount()));
                    if (amount == 0) continue;
                    if (current.isEmpty()) simulated.set(slot, leftover.copyWithCount(amount)); else current.grow(amount);
                    leftover.shrink(amount);
                }
            // One drop that does not fit fails the whole delivery and leaves the container
            // untouched.
            if (!leftover.isEmpty()) return false;
        }
        for (int slot = 0; slot < OUTPUTS; slot++) inventory.setItem(slot, simulated.get(slot));
        return true;
    }

    private void reset() {
        mode = successfulDraws = completedDraws = draws = duration = ticks = 0; paid = multiplied = false; pending.clear();
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        var tag = new CompoundTag();
        tag.putInt("Ticks", ticks); tag.putInt("Duration", duration); tag.putInt("Draws", draws);
        tag.putInt("CompletedDraws", completedDraws); tag.putInt("SuccessfulDraws", successfulDraws); tag.putInt("Mode", mode); tag.putBoolean("Paid", paid);
        var list = new ListTag();
        for (var stack : pending) if (!stack.isEmpty()) list.add(stack.save(provider));
        tag.put("Pending", list); tag.putBoolean("Multiplied", multiplied);
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        // Starting from reset means a rejected tag leaves the processor idle.
        reset();
        var loadedDuration = tag.getInt("Duration");
        var loadedDraws = tag.getInt("Draws");
        // Out-of-range duration or draws discards the whole saved batch.
        if (loadedDuration < 40 || loadedDuration > 200 || loadedDraws < 1 || loadedDraws > 32) return;
        duration = loadedDuration;
        draws = loadedDraws;
        ticks = Math.clamp(tag.getInt("Ticks"), 0, duration);
        completedDraws = Math.clamp(tag.getInt("CompletedDraws"), 0, draws);
        // Tags without SuccessfulDraws treat every completed draw as successful.
        successfulDraws = tag.contains("SuccessfulDraws", Tag.TAG_INT) ? Math.clamp(tag.getInt("SuccessfulDraws"), 0, completedDraws) : completedDraws;
        mode = Math.clamp(tag.getInt("Mode"), 0, 7);
        paid = tag.getBoolean("Paid");
        multiplied = tag.getBoolean("Multiplied");
        var loaded = tag.getList("Pending", Tag.TAG_COMPOUND);
        for (int i = 0; i < loaded.size(); i++)
            ItemStack.parse(provider, loaded.getCompound(i)).filter(stack -> !stack.isEmpty()).ifPresent(pending::add);
        // A paid state that does not match a finished batch with at least one success is dropped.
        if (paid && (completedDraws != draws || successfulDraws == 0 || ticks < duration)) reset();
    }
}
