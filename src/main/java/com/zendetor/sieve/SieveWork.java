package com.zendetor.sieve;

import appeng.api.stacks.AEItemKey;

import com.zendetor.processing.MachineTime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/**
 * Tracks one sieve round and rolls its drops when the round completes. Changing the mesh or
 * losing the committed input abandons the round.
 */
public final class SieveWork {

    /**
     * Eight seconds at 20 ticks per second, so 160 ticks; this is also the upper bound a loaded
     * round's duration may have.
     */
    public static final int BASE_TICKS = 8 * 20;
    public static final int MIN_TICKS = 20;
    public static final int BASE_PARALLEL = 64;
    /**
     * 576 processes; only used to bound the saved process counts accepted by load.
     */
    private static final int MAX_PARALLEL = 512 + BASE_PARALLEL;

    /**
     * Computed in long so large upgrade counts cannot overflow before the floor. For example,
     * speed 2, overclock 1, efficiency 3 gives 160 - 20 - 20 - 48 = 72 ticks.
     */
    public static int duration(int speed, int overclock, int efficiency) {
        return (int) Math.max(MIN_TICKS,
                BASE_TICKS - 10L * speed - 20L * overclock - 16L * efficiency);
    }

    /**
     * For example, speed 1, overclock 2, no mesh bonus gives 64 + 32 + 128 = 224 processes.
     */
    public static int parallel(int speed, int overclock, int meshBonus) {
        return BASE_PARALLEL + 32 * speed + 64 * overclock + meshBonus;
    }

    /**
     * Keep a huge accumulated tick debt from completing in the first real tick. A full second
     * must elapse before the elapsed work becomes fully visible.
     */
    public static int visibleProgress(int counted, int cycles, int observedTicks) {
        // For example, a 160-tick round shows at most 40 progress after 5 observed ticks, and the
        // cap reaches the full cycle count at 20 ticks.
        return Math.min(counted, cycles * observedTicks / 20);
    }

    /** Scales the machine fee linearly, with one process as its minimum. */
    static double fee(double baseFee, int parallel, int baseParallel) {
        // For example, base fee 10 at 128 processes over base 64 costs 20, while 32 processes
        // still cost 10.
        return baseFee * Math.max(1.0D, parallel / (double) baseParallel);
    }

    public static Map<AEItemKey, Long> roll(List<SieveRecipes.Drop> drops, int parallel, int fortune,
            LootContext context, RandomSource random) {
        return roll(drops, parallel, fortune, context, random, false);
    }

    static Map<AEItemKey, Long> roll(List<SieveRecipes.Drop> drops, int parallel, int fortune,
            LootContext context, RandomSource random, boolean localizeMoss) {
        // Insertion order keeps each item at the place where it first dropped.
        var output = new LinkedHashMap<AEItemKey, Long>();
        // Each drop rolls independently for every copy.
        for (int copy = 0; copy < parallel; copy++) {
            for (var drop : drops) {
                // Rolls of zero or less add nothing and create no key.
                long result = drop.roll(context, random, fortune);
                if (result > 0) {
                    var key = AEItemKey.of(drop.result());
                    if (!localizeMoss) {
                        output.merge(key, result, Long::sum);
                        continue;
                    }
                    // Emit at most one stack at a time; each further stack only follows with a
                    // one-in-five chance instead of turning extreme fortune into one giant stack.
                    while (result > 0) {
                        // Each emitted part is capped at one stack. For example, a roll of 200
                        // with a stack size of 64 always yields 64, and each further 64 needs
                        // another one-in-five draw. Whatever is left when the loop breaks is
                        // discarded.
                        int amount = (int) Math.min(result, drop.result().getMaxStackSize());
                        output.merge(key, (long) amount, Long::sum);
                        result -= amount;
                        if (random.nextInt(5) != 0) break;
                    }
                }
            }
        }
        return output;
    }

    private ItemStack input = ItemStack.EMPTY;
    private ItemStack mesh = ItemStack.EMPTY;
    /**
     * Zero means idle, and the round fields only hold meaning while this is positive.
     */
    private int copies;
    private int base;
    private int duration;
    private int progress;
    private int realTicks;
    private List<SieveRecipes.Drop> drops;
    private SieveRecipes.Catalog lastCatalog;
    /**
     * Set only by load; it permits a single restore of the drops through the saved recipe ids.
     */
    private boolean reloadCheck;
    private double paidAtCompletion;
    private List<String> recipeIds = List.of();

    /** Side effects used by the tick scheduler. */
    public interface Host {
        ItemStack input(int slot);

        boolean powered(double fee);

        void complete(ItemStack input, int parallel, double fee, Map<AEItemKey, Long> output);

        void dirty();
    }

    public int progress() {
        return visibleProgress(progress, duration, realTicks);
    }

    public int duration() {
        return duration;
    }

    public boolean tick(Host host, int slots, SieveRecipes.Catalog catalog, ItemStack mesh,
            int basicParallel, int duration, int fortune, double fee, Supplier<LootContext> context,
            RandomSource random) {
        if (mesh.isEmpty()) {
            reset(host);
            return false;
        }
        // Abandon the round when the mesh changes or the input no longer covers it.
        if (copies > 0 && (!ItemStack.isSameItemSameComponents(this.mesh, mesh)
                || available(host, slots, input) < copies)) reset(host);
        // Compared by reference, so any new catalog instance forces this check. Load clears
        // lastCatalog so that the first tick after loading always enters it.
        if (copies > 0 && lastCatalog != catalog) {
            // After loading, the saved recipe ids may restore the drops of the unfinished round.
            // Any other catalog change is only accepted when the same ordered drops remain.
            var current = catalog.drops(input, mesh);
            // If the ids do not match, drops stays null, and the equality check below then
            // abandons the round.
            if (drops == null && reloadCheck
                    && current.stream().map(drop -> drop.id().toString()).toList().equals(recipeIds)) {
                drops = current;
                reloadCheck = false;
            }
            if (current.isEmpty() || !current.equals(drops)) reset(host); else lastCatalog = catalog;
        }
        if (copies == 0) {
            // The base fee must be payable before any input is considered.
            if (!host.powered(fee)) return false;
            int roundTicks = Math.max(MIN_TICKS, duration);
            // available already counts every slot, so a repeated item would only repeat the same
            // attempt.
            var seenRecipes = new HashSet<AEItemKey>();
            for (int slot = 0; slot < slots; slot++) {
                var stack = host.input(slot);
                if (stack.isEmpty() || !seenRecipes.add(AEItemKey.of(stack))) continue;
                var selected = catalog.drops(stack, mesh);
                if (selected.isEmpty()) continue;
                var key = new RecipeClock(AEItemKey.of(stack), AEItemKey.of(mesh));
                int limit = Math.min(available(host, slots, stack),
                        MachineTime.parallel(key, basicParallel, roundTicks));
                // Shrink the extra parallel processes until their fee can be paid.
                while (limit > basicParallel
                        && !host.powered(fee(fee, limit, basicParallel))) {
                    limit--;
                }
                if (limit <= 0) continue;
                // Only the item identity is kept; the number of consumed items is held in copies.
                this.input = stack.copyWithCount(1);
                this.mesh = mesh.copyWithCount(1);
                copies = limit;
                base = basicParallel;
                this.duration = roundTicks;
                // The fee is fixed when the round starts. Later ticks and completion use this
                // value, not the fee argument.
                paidAtCompletion = fee(fee, limit, base);
                drops = selected;
                lastCatalog = catalog;
                recipeIds = selected.stream().map(drop -> drop.id().toString()).toList();
                host.dirty();
                // Only the first input that yields a usable limit starts a round.
                break;
            }
            if (copies == 0) return false;
        }
        // An unpowered tick leaves both progress and the real-tick count unchanged.
        if (!host.powered(paidAtCompletion)) return false;
        var key = new RecipeClock(AEItemKey.of(input), AEItemKey.of(mesh));
        progress = MachineTime.advance(key, progress, this.duration);
        // Saturates at 20, so even the shortest round needs 20 powered ticks.
        if (realTicks < 20) realTicks++;
        if (progress < this.duration || realTicks < 20) {
            host.dirty();
            return false;
        }
        // The loot context is only built when a round actually completes.
        var output = roll(drops, copies, fortune, context.get(), random,
                SieveRecipes.limitMoss(input));
        host.complete(input, copies, paidAtCompletion, output);
        MachineTime.completed(copies);
        reset(host);
        return true;
    }

    private static int available(Host host, int slots, ItemStack input) {
        int count = 0;
        for (int slot = 0; slot < slots; slot++)
            if (ItemStack.isSameItemSameComponents(input, host.input(slot)))
                count += host.input(slot).getCount();
        return count;
    }

    private void reset(Host host) {
        // An idle sieve has nothing to clear; skip the duplicate dirty notification.
        if (copies == 0) return;
        input = mesh = ItemStack.EMPTY;
        // A later item set is another recipe and must wait a full second again.
        realTicks = duration = progress = base = copies = 0;
        drops = null;
        lastCatalog = null;
        recipeIds = List.of();
        reloadCheck = false;
        host.dirty();
    }

    /**
     * An idle sieve saves an empty tag, which load then rejects as invalid and leaves idle.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        if (copies == 0) return tag;
        tag.put("Input", input.save(registries));
        tag.put("Mesh", mesh.save(registries));
        tag.putInt("Count", copies);
        tag.putInt("Base", base);
        tag.putInt("Ticks", duration);
        tag.putInt("Progress", progress);
        tag.putDouble("Fee", paidAtCompletion);
        // Physical idle time has no game time and must survive reloads.
        tag.putInt("RealTicks", realTicks);
        var ids = new ListTag();
        for (var id : recipeIds) ids.add(StringTag.valueOf(id));
        tag.put("Recipes",
                ids);
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        input = ItemStack.parseOptional(registries, tag.getCompound("Input"));
        mesh = ItemStack.parseOptional(registries, tag.getCompound("Mesh"));
        copies = tag.getInt("Count");
        base = tag.getInt("Base");
        duration = tag.getInt("Ticks");
        paidAtCompletion = tag.getDouble("Fee");
        drops = null;
        lastCatalog = null;
        boolean valid = !input.isEmpty() && SieveRecipes.isMesh(mesh)
                // These bounds reject corrupt save data rather than constructing a nonsensical
                // in-memory round.
                && copies > 0 && copies <= MAX_PARALLEL && base >= BASE_PARALLEL
                && base <= MAX_PARALLEL && duration >= 1 && duration <= BASE_TICKS
                && Double.isFinite(paidAtCompletion) && paidAtCompletion > 0.0D;
        if (!valid) {
            realTicks = duration = progress = copies = 0;
            return;
        }
        // A saved duration below MIN_TICKS is raised to the same floor that new rounds use.
        duration = Math.max(MIN_TICKS, duration);
        progress = Math.clamp(tag.getInt("Progress"), 0, duration);
        // MIN_TICKS equals the 20-tick wait, so the clamp keeps a restored count within that wait.
        realTicks = Math.clamp(tag.getInt("RealTicks"), 0, MIN_TICKS);
        var ids = new ArrayList<String>();
        for (var id : tag.getList("Recipes", Tag.TAG_STRING)) ids.add(id.getAsString());
        recipeIds = List.copyOf(ids);
        reloadCheck = true;
    }

    /**
     * Keys MachineTime per input and mesh pair.
     */
    private record RecipeClock(AEItemKey input, AEItemKey mesh) {}
}
