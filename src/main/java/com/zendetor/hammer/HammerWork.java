/*
 * Drives one hammering round for a host machine. While idle it picks the first input slot the
 * catalog matches under the equipped tool, then fixes the input, tool, recipe, copy count,
 * duration and fee. It advances progress on each powered tick and, when done, reports the consumed
 * copies and rolled output to the host. A running round is cancelled if the tool changes, the
 * matching inputs fall below the copy count, or a new catalog no longer resolves to the same
 * recipe. save and load persist only a running round.
 */
package com.zendetor.hammer;

import appeng.api.stacks.AEItemKey;

import com.zendetor.processing.MachineTime;
import com.zendetor.sieve.SieveWork;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

public final class HammerWork {
    private ItemStack input = ItemStack.EMPTY, tool = ItemStack.EMPTY;
    private ResourceLocation recipe;
    private HammerRecipes.Entry entry;
    private HammerRecipes.Catalog catalogSeen;
    private int copies, duration, progress, realTicks;
    private double fee;

    /**
     * realTicks is passed along so that the displayed progress can take the real-tick minimum into
     * account.
     */
    public int progress() { return SieveWork.visibleProgress(progress, duration, realTicks); }
    public int duration() { return duration; }

    /**
     * Passed to MachineTime for both the parallel count and progress. Equal recipe, material and
     * tool give equal records.
     */
    private record Clock(ResourceLocation recipe, AEItemKey material, AEItemKey tool) {}

    public boolean tick(SieveWork.Host host, int slots, HammerRecipes.Catalog catalog,
                        ItemStack equipped, int ticks, double roundFee, Supplier<LootContext> context) {
        var stats = HammerRecipes.tool(equipped);
        if (stats == null) {
            reset(host);
            return false;
        }
        if (copies > 0 && (!ItemStack.isSameItemSameComponents(tool, equipped) || available(host, slots, input) < copies))
            reset(host);
        // A catalog seen for the first time, including right after load when entry is null, is
        // re-resolved. After load only the recipe id has to match, and the found entry is then
        // adopted.
        if (copies > 0 && catalogSeen != catalog) {
            var current = catalog.find(input, stats);
            if (current == null || !recipe.equals(current.id()) || entry != null && !entry.equals(current))
                reset(host);
            else {
                entry = current;
                catalogSeen = catalog;
            }
        }
        if (copies == 0) {
            // The base fee must be payable before any slot is scanned, so an unpowered idle
            // machine does nothing.
            if (!host.powered(roundFee)) return false;
            int roundTicks = Math.max(20, ticks);
            for (int i = 0; i < slots; i++) {
                var stack = host.input(i);
                var match = catalog.find(stack, stats);
                if (match == null) continue;
                int base = stats.parallel();
                var clock = new Clock(match.id(), AEItemKey.of(stack), AEItemKey.of(equipped));
                // Copies are capped by the matching items held in all slots and by the parallel
                // count MachineTime gives for this clock.
                int count = Math.min(available(host, slots, stack), MachineTime.parallel(clock, base, roundTicks));
                while (count > base && !host.powered(roundFee * count / base)) count--;
                input = stack.copyWithCount(1);
                tool = equipped.copyWithCount(1);
                recipe = match.id(); entry = match; catalogSeen = catalog; copies = count;
                duration = roundTicks;
                // The fee scales with count/base but never falls below roundFee. For example, 96
                // copies on base 64 cost 1.5 times roundFee, and 10 copies still cost roundFee.
                fee = roundFee * Math.max(1D, (double) count / base);
                break;
            }
        }
        if (copies == 0 || !host.powered(fee)) return false;
        progress = MachineTime.advance(new Clock(recipe, AEItemKey.of(input), AEItemKey.of(tool)), progress, duration);
        // realTicks is capped at 20, which forces a round to last at least 20 real ticks even if
        // MachineTime.advance reaches the duration sooner.
        if (realTicks < 20) realTicks++;
        // An unfinished round marks the host dirty so that the new progress is saved.
        if (progress < duration || realTicks < 20) {
            host.dirty();
            return false;
        }
        long total = 0;
        // A constant amount is multiplied once, and negative amounts count as 0. Any other
        // provider is rolled once per copy with a loot context that is built only here.
        if (entry.amount() instanceof ConstantValue constant) total = (long) Math.max(0, constant.getInt(null)) * copies;
        else {
            var loot = context.get();
            for (int i = 0; i < copies; i++) total += Math.max(0, entry.amount().getInt(loot));
        }
        host.complete(input, copies, fee,
                total == 0 ? Map.of() : Map.of(AEItemKey.of(entry.output()), total));
        MachineTime.completed(copies);
        // Clears the finished round so the next tick can choose a fresh input.
        reset(host);
        return true;
    }

    /**
     * Counts items that match by item and components across the first slots input slots only.
     */
    private static int available(SieveWork.Host host, int slots, ItemStack input) {
        int count = 0;
        for (int i = 0; i < slots; i++)
            if (ItemStack.isSameItemSameComponents(input, host.input(i)))
                count += host.input(i).getCount();
        return count;
    }

    private void reset(SieveWork.Host host) {
        // An idle machine is left unchanged and not marked dirty.
        if (copies == 0) return;
        input = tool = ItemStack.EMPTY;
        recipe = null;
        entry = null;
        catalogSeen = null;
        realTicks = progress = duration = copies = 0;
        fee = 0;
        host.dirty();
    }

    public CompoundTag save(HolderLookup.Provider lookup) {
        var tag = new CompoundTag();
        // An idle machine saves an empty tag, which load reads back as idle because the copy count
        // is 0.
        if (copies == 0) return tag;
        tag.put("Input", input.save(lookup));
        tag.put("Tool", tool.save(lookup));
        tag.putString("Recipe", recipe.toString());
        tag.putInt("Copies", copies);
        tag.putInt("Ticks", duration);
        tag.putInt("Progress", progress);
        tag.putDouble("Fee", fee);
        tag.putInt("RealTicks", realTicks);
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider lookup) {
        input = ItemStack.parseOptional(lookup, tag.getCompound("Input"));
        tool = ItemStack.parseOptional(lookup, tag.getCompound("Tool"));
        recipe = ResourceLocation.tryParse(tag.getString("Recipe"));
        copies = tag.getInt("Copies");
        duration = tag.getInt("Ticks");
        fee = tag.getDouble("Fee");
        // Clearing entry and catalogSeen forces the next tick to re-resolve the recipe against the
        // live catalog.
        entry = null;
        catalogSeen = null;
        // Any saved round with an unknown tool, a missing recipe, copies outside 1 to 576, a
        // duration outside 1 to 160, or a non-positive or non-finite fee is discarded as idle.
        if (input.isEmpty() || HammerRecipes.tool(tool) == null || recipe == null || copies <= 0 || copies > 576
                || duration < 1 || duration > 160 || !Double.isFinite(fee) || fee <= 0) {
            realTicks = progress = duration = copies = 0;
            return;
        }
        // Raised to 20 to match the minimum round length that tick uses, before progress is
        // clamped to it.
        duration = Math.max(20, duration);
        progress = Math.clamp(tag.getInt("Progress"), 0, duration);
        realTicks = Math.clamp(tag.getInt("RealTicks"), 0, 20);
    }
}
