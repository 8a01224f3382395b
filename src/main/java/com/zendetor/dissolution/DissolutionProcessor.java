/*
 * Runs one dissolution recipe at a time for a machine host. Each tick it checks any running work
 * against the current recipe list and the reserved inputs. When idle, it starts the first recipe
 * that can run, at the largest parallel that fits. When the time is up, it commits a Plan of
 * consumed inputs and outputs. The Host supplies the slots, power checks, the commit and change
 * notices; allocation caches are keyed on the recipe list identity and on snapshots of the inputs,
 * and save/load carry the running work across restarts.
 */
package com.zendetor.dissolution;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEKey;

import com.zendetor.latex.LatexUpgrades;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationOutputs;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.fluids.FluidStack;

public final class DissolutionProcessor {
    /**
     * CAPACITY limits the output tank in finish and the reserved fluid accepted by load.
     */
    public static final int CAPACITY = 64_000, COST = 4_000;
    /**
     * Upper bound on copies, passed to MachineTime.parallel and enforced by plan and load.
     */
    private static final int MAX_TIME_PARALLEL = 32;
    /* Only runs when the inputs hold nothing but netherite ingots. */
    private static final ResourceLocation NETHERITE_GEAR =
            ResourceLocation.parse("ifeu:precision_shaped/netherite_gear");
    /* Only runs on pink slime fluid with nothing but glass panes in the inputs. */
    private static final ResourceLocation PINK_SLIME_BALL =
            ResourceLocation.parse("industrialforegoing:dissolution_chamber/pink_slime_ball");
    private static final ResourceLocation PINK_SLIME_FLUID =
            ResourceLocation.parse("industrialforegoing:pink_slime");

    /**
     * Non-null exactly while work is running; recipe can still be null right after load, until the
     * next tick looks the id up.
     */
    private ResourceLocation id;
    private DissolutionRecipes.Entry recipe;
    /**
     * Snapshot of the recipe definition at start, compared when a different entry with the same id
     * appears, so a changed recipe abandons the work.
     */
    private CompoundTag definition;
    /**
     * Per-slot copies of what the run will consume, eight entries while running, an empty list
     * when idle; empty stacks mark untouched slots.
     */
    private List<ItemStack> reserved = List.of();
    private FluidStack reservedFluid = FluidStack.EMPTY;
    /**
     * baseParallel is the configured parallel when the run started, kept so the fee scales the
     * same way until completion.
     */
    private int ticks, duration, parallel, baseParallel;
    /**
     * Compared by reference, so any new list object counts as a reload even if its contents are
     * equal.
     */
    private List<DissolutionRecipes.Entry> catalog;
    /**
     * Snapshot of the inputs the allocations cache was computed from.
     */
    private List<ItemStack> matchInputs = List.of();
    private FluidStack matchFluid = FluidStack.EMPTY;
    /** Cached slot allocations per recipe and parallel, valid while the inputs stay unchanged. */
    private final Map<DissolutionRecipes.Entry, Map<Integer, int[]>> allocations = new IdentityHashMap<>();

    public int ticks() { return ticks; }
    public int duration() { return duration; }
    public int parallel() { return parallel; }
    public boolean hasWork() { return id != null; }

    public void tick(Host host, boolean active, LatexUpgrades.Stats upgrades, List<DissolutionRecipes.Entry> recipes,
            HolderLookup.Provider lookup) {
        boolean reloaded = catalog != recipes;
        if (reloaded) {
            catalog = recipes;
            allocations.clear();
        }
        if (id != null) {
            var current = recipe;
            // After a reload or a load, recipe is stale or null, so the entry is found again by
            // id.
            if (reloaded || current == null) {
                current = null;
                for (var entry : recipes) {
                    if (entry.id().equals(id)) {
                        current = entry;
                        break;
                    }
                }
            }
            // Precedence makes the definition check apply only when a different entry object was
            // found; any failure drops the work without consuming or producing anything.
            if (current == null || current != recipe && !current.definition(lookup).equals(definition)
                    || !exclusiveMaterials(host, current) || !matchesReserved(host)) {
                reset();
                host.dirty();
            } else recipe = current;
        }
        /* Running work pauses while the host cannot pay its fee. */
        if (!active || id != null && !host.powered(roundFee(recipe.energy(), parallel, baseParallel))) return;

        if (id == null) {
            var items = host.inputs();
            var fluid = host.inputFluid();
            int itemCount = 0;
            for (var item : items) itemCount += item.getCount();
            if (itemCount == 0 && fluid.isEmpty()) return;
            /* Cached allocations are only valid for the inputs they were computed from. */
            if (!ItemStack.listMatches(matchInputs, items) || !FluidStack.matches(matchFluid, fluid)) {
                matchInputs = items.stream().map(ItemStack::copy).toList();
                matchFluid = fluid.copy();
                allocations.clear();
            }
            int configured = upgrades.parallel();
            int effectiveDurationBase = upgrades.ticks(true);
            /* Start the first recipe that can run, at the largest parallel that fits. */
            for (var entry : recipes) {
                int required = entry.inputs().size();
                var fluidInput = entry.fluid();
                // Cheap rejections first: too few items in total, too little or the wrong fluid,
                // non-exclusive inputs, or not enough power for one copy.
                if (required > 0 && itemCount < required || fluidInput != null
                        && (fluid.getAmount() < fluidInput.amount() || !fluidInput.ingredient().test(fluid))
                        || !exclusiveMaterials(host, entry) || !host.powered(entry.energy())) continue;
                int copies = MachineTime.parallel(entry.id(), configured, effectiveDurationBase, MAX_TIME_PARALLEL);
                // Caps copies by supply, e.g. 10 items for a 3-ingredient recipe allows 3, and
                // 5000 fluid at 1000 per copy allows 5.
                if (required > 0) copies = Math.min(copies, itemCount / required);
                if (fluidInput != null) copies = Math.min(copies, fluid.getAmount() / fluidInput.amount());
                Plan plan = null;
                // A null allocation is cached too, meaning that parallel cannot be covered, which
                // is why containsKey is used before get.
                var byParallel = allocations.computeIfAbsent(entry, ignored -> new HashMap<>());
                int candidate = copies;
                for (; candidate >= 1; candidate--) {
                    /* Shrink until the run is powered, fits the inputs and has room for its outputs. */
                    if (!host.powered(roundFee(entry.energy(), candidate, configured))) continue;
                    if (!byParallel.containsKey(candidate))
                        byParallel.put(candidate, allocate(items, entry.inputs(), candidate));
                    int[] consumed = byParallel.get(candidate);
                    if (consumed == null) continue;
                    // finish keeps the array inside the Plan, so it gets a clone and the cached
                    // array stays unchanged for later ticks.
                    plan = finish(host, entry, candidate, consumed.clone());
                    if (plan != null) break;
                }
                if (plan == null) continue;
                recipe = entry;
                id = entry.id();
                definition = entry.definition(lookup);
                parallel = candidate;
                baseParallel = configured;
                duration = effectiveDurationBase;
                ticks = 0;
                /* Reserve the consumed inputs so they can be checked while the recipe runs. */
                var consumed = new ArrayList<ItemStack>(8);
                // Slots with zero consumption are stored as EMPTY so matchesReserved skips them.
                for (int i = 0; i < 8; i++)
                    consumed.add(plan.consumed[i] == 0 ? ItemStack.EMPTY
                            : host.inputs().get(i).copyWithCount(plan.consumed[i]));
                reserved = List.copyOf(consumed);
                reservedFluid = plan.fluidConsumed == 0 ? FluidStack.EMPTY
                        : host.inputFluid().copyWithAmount(plan.fluidConsumed);
                host.dirty();
                break;
            }
        }
        if (id == null) return;
        /* The fee is charged once, when the recipe completes. */
        if (ticks < duration) {
            // MachineTime.advance decides the step; the host is marked dirty on every step so
            // progress is saved.
            ticks = MachineTime.advance(id, ticks, duration);
            host.dirty();
        }
        if (ticks < duration) return;
        // Outputs are planned again from the reserved counts against the current output slots; if
        // they no longer fit, the run waits at full time and retries on later ticks.
        int[] consumed = new int[8];
        for (int i = 0; i < consumed.length; i++) consumed[i] = reserved.get(i).getCount();
        var plan = finish(host, recipe, parallel, consumed);
        if (plan == null) return;
        // The fee is charged here, together with the commit, never while ticking.
        host.commit(plan, roundFee(recipe.energy(), parallel, baseParallel));
        MachineTime.completed(parallel);
        reset();
        host.dirty();
    }

    /** Scales the fee by copies over the base parallel; a non-finite result becomes infinite. */
    private static double roundFee(double base, int copies, int configured) {
        // Example: base 100 with copies 8 over configured 4 gives 200; at or below configured the
        // base fee applies. A configured value of zero divides to infinity, and base 0 times
        // infinity gives NaN, which also becomes infinite.
        if (copies <= configured) return base;
        double fee = base * ((double) copies / configured);
        return Double.isFinite(fee) ? fee : Double.POSITIVE_INFINITY;
    }

    /** True while every reserved stack and the reserved fluid are still present in the inputs. */
    private boolean matchesReserved(Host host) {
        // With no running work the list is empty, so this fails.
        if (reserved.size() != 8) return false;
        if (!reservedFluid.isEmpty() && (!FluidStack.isSameFluidSameComponents(reservedFluid, host.inputFluid())
                || host.inputFluid().getAmount() < reservedFluid.getAmount())) return false;
        for (int i = 0; i < 8; i++) {
            var expected = reserved.get(i);
            var actual = host.inputs().get(i);
            if (!expected.isEmpty() && (!ItemStack.isSameItemSameComponents(expected, actual)
                    || actual.getCount() < expected.getCount())) return false;
        }
        return true;
    }

    /** Plans a run at the given parallel without changing any state; null if it cannot run. */
    public static Plan plan(Host host, DissolutionRecipes.Entry recipe, int parallel) {
        if (parallel < 1 || parallel > MAX_TIME_PARALLEL) return null;
        if (!exclusiveMaterials(host, recipe)) return null;
        if (recipe.fluid() != null) {
            // Multiplied in long so a large amount times parallel cannot wrap before the
            // comparison.
            long required = (long) recipe.fluid().amount() * parallel;
            if (required > host.inputFluid().getAmount()
                    || !recipe.fluid().ingredient().test(host.inputFluid())) return null;
        }
        var consumed = allocate(host.inputs(), recipe.inputs(), parallel);
        return consumed == null ? null : finish(host, recipe, parallel, consumed);
    }

    /** The netherite gear and pink slime ball recipes only run when no other item occupies the inputs. */
    private static boolean exclusiveMaterials(Host host, DissolutionRecipes.Entry recipe) {
        // Netherite gear needs every occupied slot to hold netherite ingots; pink slime ball needs
        // the pink slime fluid and only glass panes. Every other recipe passes.
        if (NETHERITE_GEAR.equals(recipe.id())) return host.inputs().stream()
                .allMatch(item -> item.isEmpty() || item.is(Items.NETHERITE_INGOT));
        if (!PINK_SLIME_BALL.equals(recipe.id())) return true;
        return PINK_SLIME_FLUID.equals(BuiltInRegistries.FLUID.getKey(host.inputFluid().getFluid()))
                && host.inputs().stream().allMatch(item -> item.isEmpty() || item.is(Items.GLASS_PANE));
    }

    /**
     * Builds the outputs on copies of the output slots and tank. With the multiplication upgrade, what does not
     * fit goes to overflow; otherwise the plan is null unless everything fits.
     */
    private static Plan finish(Host host, DissolutionRecipes.Entry recipe, int parallel, int[] consumed) {
        // With the multiplication upgrade, nothing is rejected for lack of room; whatever does not
        // fit is recorded as overflow keyed by AE stack key.
        if (MultiplicationUpgrade.active(host)) {
            var itemOutputs = new ArrayList<ItemStack>();
            if (!recipe.output().isEmpty())
                itemOutputs.add(MultiplicationUpgrade.product(host, recipe.output(), parallel));
            for (int i = 0; i < consumed.length; i++) if (consumed[i] > 0) {
                // The crafting remainder is computed for one item and scaled by the count consumed
                // from that slot.
                var remainder = host.inputs().get(i).copyWithCount(1).getCraftingRemainingItem();
                if (!remainder.isEmpty())
                    itemOutputs.add(remainder.copyWithCount(remainder.getCount() * consumed[i]));
            }
            var items = MultiplicationOutputs.plan(host.outputs(), itemOutputs);
            var overflow = new LinkedHashMap<>(items.overflow());
            var fluid = host.outputFluid().copy();
            var requested = recipe.outputFluid();
            if (!requested.isEmpty()) {
                long product = MultiplicationUpgrade.amount(host, requested.getAmount(), parallel);
                // A tank holding a different fluid takes nothing, so all of the product overflows.
                // Example: the same fluid at 60000 and a product of 10000 gives capacity 4000,
                // overflow 6000 and a full tank.
                int capacity = !fluid.isEmpty() && !FluidStack.isSameFluidSameComponents(fluid, requested)
                        ? 0 : (int) Math.min(product, Math.max(0, CAPACITY - fluid.getAmount()));
                // addExact throws rather than wrapping if the overflow amounts add up past the
                // long range.
                if (product > capacity) overflow.merge(AEFluidKey.of(requested), product - capacity, Math::addExact);
                if (capacity > 0) fluid = requested.copyWithAmount(fluid.getAmount() + capacity);
            }
            return new Plan(consumed, recipe.fluid() == null ? 0 : recipe.fluid().amount() * parallel,
                    items.contents(), fluid, Map.copyOf(overflow));
        }
        var output = new ArrayList<ItemStack>();
        for (var slot : host.outputs()) output.add(slot.copy());
        // Works on copies, so a null return leaves the host's slots untouched.
        if (!insert(output, recipe.output(), (long) recipe.output().getCount() * parallel)) return null;
        for (int i = 0; i < consumed.length; i++) {
            if (consumed[i] <= 0) continue;
            var remainder = host.inputs().get(i).copyWithCount(1).getCraftingRemainingItem();
            if (!insert(output, remainder, (long) remainder.getCount() * consumed[i])) return null;
        }

        var fluid = host.outputFluid().copy();
        var requested = recipe.outputFluid();
        if (!requested.isEmpty()) {
            // Example: 1000 per copy at parallel 4 into a tank holding 62000 gives 66000, above
            // CAPACITY, so the plan is null.
            long total = (long) requested.getAmount() * parallel + fluid.getAmount();
            if (total > CAPACITY || !fluid.isEmpty() && !FluidStack.isSameFluidSameComponents(fluid, requested))
                return null;
            fluid = requested.copyWithAmount((int) total);
        }
        return new Plan(consumed, recipe.fluid() == null ? 0 : recipe.fluid().amount() * parallel,
                List.copyOf(output), fluid);
    }

    /** Fills matching stacks first, then empty slots, up to the smaller of 64 and the stack size; true if all fit. */
    private static boolean insert(List<ItemStack> slots, ItemStack item, long count) {
        if (item.isEmpty() || count <= 0) return true;
        // Pass 0 tops up stacks of the same item and components; pass 1 only fills empty slots, so
        // existing stacks always fill first.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < slots.size() && count > 0; i++) {
                var existing = slots.get(i);
                if (pass == 0 ? existing.isEmpty()
                        || !ItemStack.isSameItemSameComponents(existing, item)
                        : !existing.isEmpty()) continue;
                // Room per slot is the smaller of 64 and the item's stack size, minus what is
                // there, never negative, and never more than what is left to place.
                int capacity = (int) Math.min(count, Math.max(0,
                        Math.min(64, item.getMaxStackSize()) - existing.getCount()));
                if (capacity > 0) {
                    slots.set(i, item.copyWithCount(existing.getCount() + capacity));
                    count -= capacity;
                }
            }
        }
        return count == 0;
    }

    /**
     * Assigns input slots to ingredients by maximum flow, each ingredient needing parallel matching items.
     * Returns the count taken from each slot, or null if the inputs cannot cover every ingredient.
     */
    public static int[] allocate(List<ItemStack> inventory, List<Ingredient> ingredients, int parallel) {
        // A recipe with no item ingredients consumes nothing, so it returns zeros for every slot.
        if (ingredients.isEmpty()) return new int[inventory.size()];
        // Flow network: node 0 is the source, nodes 1..slots are input slots, the next ingredientCount
        // nodes are ingredients, and the last node is the sink. A full flow of ingredientCount *
        // parallel means every ingredient got exactly parallel items.
        int slots = inventory.size(), ingredientCount = ingredients.size(), source = 0, sink = slots + ingredientCount + 1;
        int nodes = sink + 1;
        var residual = new int[nodes][nodes];
        for (int i = 0; i < slots; i++) {
            // Source to slot carries at most the slot's count, capped at the total demand.
            residual[source][1 + i] = Math.min(inventory.get(i).getCount(), ingredientCount * parallel);
            for (int g = 0; g < ingredientCount; g++) if (ingredients.get(g).test(inventory.get(i)))
                residual[1 + i][1 + slots + g] = ingredientCount * parallel;
        }
        // Each ingredient can pass exactly parallel items to the sink.
        for (int g = 0; g < ingredientCount; g++) residual[1 + slots + g][sink] = parallel;

        // Breadth-first augmenting paths; each round adds at least one unit, so the loop ends at
        // full demand or when no path is found.
        for (int flow = 0; flow < ingredientCount * parallel; ) {
            var previous = new int[nodes];
            Arrays.fill(previous, -1);
            previous[source] = source;
            var pending = new ArrayDeque<Integer>();
            pending.add(source);
            while (!pending.isEmpty() && previous[sink] < 0)
                for (int from = pending.remove(), to = 1; to < nodes; to++)
                    if (previous[to] < 0 && residual[from][to] > 0) {
                        previous[to] = from;
                        pending.add(to);
                    }
            // No path to the sink before full demand means the inputs cannot cover every
            // ingredient at this parallel.
            if (previous[sink] < 0) return null;
            int augmentation = Integer.MAX_VALUE;
            for (int to = sink; to != source; to = previous[to])
                augmentation = Math.min(augmentation, residual[previous[to]][to]);
            for (int to = sink; to != source; to = previous[to]) {
                residual[previous[to]][to] -= augmentation;
                // Reverse capacity lets a later path move items already given to one ingredient
                // over to another.
                residual[to][previous[to]] += augmentation;
            }
            flow += augmentation;
        }
        var used = new int[slots];
        // The reverse residual of source to slot equals the flow sent into that slot. Example:
        // slots with 3 of A and 2 of B, ingredients (A or B) and (A only), parallel 2 gives [3,
        // 1]: A is first used for the first ingredient, then moved to the second, with B filling
        // in.
        for (int i = 0; i < slots; i++) used[i] = residual[1 + i][source];
        return used;
    }

    private void reset() {
        id = null;
        recipe = null;
        definition = null;
        reserved = List.of();
        reservedFluid = FluidStack.EMPTY;
        baseParallel = parallel = duration = ticks = 0;
    }

    public CompoundTag save(HolderLookup.Provider lookup) {
        var tag = new CompoundTag();
        // An idle processor saves an empty tag; loading that tag reads a duration of 0 and so
        // stays idle.
        if (id == null) return tag;
        tag.putString("Recipe", id.toString());
        tag.put("Definition", definition.copy());
        tag.putInt("Ticks", ticks);
        tag.putInt("Duration", duration);
        tag.putInt("Parallel", parallel);
        tag.putInt("BaseParallel", baseParallel);
        var slots = new ListTag();
        for (var stack : reserved) slots.add(stack.saveOptional(lookup));
        tag.put("Reserved", slots);
        if (!reservedFluid.isEmpty()) tag.put("Fluid", reservedFluid.save(lookup));
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider lookup) {
        reset();
        var parsed = ResourceLocation.tryParse(tag.getString("Recipe"));
        int configuredDuration = tag.getInt("Duration");
        int configuredParallel = tag.getInt("Parallel");
        var slots = tag.getList("Reserved", Tag.TAG_COMPOUND);
        // A tag without BaseParallel falls back to the saved parallel.
        int parsedBaseParallel = tag.contains("BaseParallel", Tag.TAG_INT)
                ? tag.getInt("BaseParallel") : configuredParallel;
        /* Saved work with out-of-range or malformed values is discarded. */
        if (parsed == null || configuredDuration < 1 || configuredDuration > 160
                || configuredParallel < 1 || configuredParallel > MAX_TIME_PARALLEL
                || parsedBaseParallel < 1 || parsedBaseParallel > 7
                || slots.size() != 8 || !tag.contains("Definition", Tag.TAG_COMPOUND)) return;
        // A reserved fluid must be present exactly when the saved definition has a FluidPredicate.
        boolean expectsFluid = tag.getCompound("Definition").contains("FluidPredicate");
        var parsedFluid = tag.contains("Fluid", Tag.TAG_COMPOUND)
                ? FluidStack.parseOptional(lookup, tag.getCompound("Fluid")) : FluidStack.EMPTY;
        if (expectsFluid != !parsedFluid.isEmpty() || parsedFluid.getAmount() > CAPACITY) return;
        id = parsed;
        definition = tag.getCompound("Definition").copy();
        duration = configuredDuration;
        parallel = configuredParallel;
        baseParallel = parsedBaseParallel;
        // Clamped so a saved tick count outside 0..duration cannot skip or extend the run.
        ticks = Math.clamp(tag.getInt("Ticks"), 0, configuredDuration);
        var loaded = new ArrayList<ItemStack>(slots.size());
        // recipe stays null here; the next tick finds the entry by id and compares its definition
        // with the loaded one.
        for (int i = 0; i < 8; i++) loaded.add(ItemStack.parseOptional(lookup, slots.getCompound(i)));
        reserved = List.copyOf(loaded);
        reservedFluid = parsedFluid;
    }

    /**
     * consumed holds per-slot counts, and outputs and fluidOutput are the full new contents of the
     * output slots and tank; overflow is non-empty only from the multiplication branch.
     */
    public record Plan(int[] consumed, int fluidConsumed, List<ItemStack> outputs,
            FluidStack fluidOutput, Map<AEKey, Long> overflow) {
        public Plan(int[] consumed, int fluidConsumed, List<ItemStack> outputs, FluidStack fluidOutput) {
            this(consumed, fluidConsumed, outputs, fluidOutput, Map.of());
        }
    }

    public interface Host {
        List<ItemStack> inputs();
        List<ItemStack> outputs();
        FluidStack inputFluid();
        FluidStack outputFluid();
        boolean powered();
        /**
         * By default the energy amount is ignored and any powered host can pay any fee.
         */
        default boolean powered(double energy) { return powered(); }
        void commit(Plan plan);
        /**
         * By default the fee is dropped and only the plan is committed.
         */
        default void commit(Plan plan, double energy) { commit(plan); }
        void dirty();
    }
}
