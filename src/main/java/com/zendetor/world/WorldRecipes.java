/*
 * Builds, caches and sorts the world-effect recipe entries for each recipe manager, and works out
 * how a set of input stacks can pay for an entry's ingredient slots. collect goes through every
 * recipe holder. It turns anvil recipes and water, lava or explosion transform recipes into
 * entries directly, and hands bee, lightning and time-shift recipe types to helper classes. It
 * then appends built-in entries that depend on items or mods being present, filters everything
 * through the "world" machine catalog, adds that catalog's custom recipes, drops incomplete
 * entries and sorts the rest. all keeps the list in weak maps keyed by the manager and rebuilds it
 * when invalidate runs or when the manager returns a different recipe collection object. allocate
 * models needs and stacks as a flow network and reports how many items to take from each stack.
 */
package com.zendetor.world;

import appeng.api.stacks.AEItemKey;
import appeng.recipes.transform.TransformCircumstance;
import appeng.recipes.transform.TransformRecipe;
import appeng.recipes.transform.TransformRecipeInput;

import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;

/**
 * Indexes recipes that are reproduced through world effects such as fluids, explosions, anvils,
 * lightning and fire.
 *
 * <p>Multi-slot entries allocate items by a maximum-flow model so one stack can never satisfy two
 * ingredient slots at the same time.</p>
 */
public final class WorldRecipes {
    private static final ResourceLocation BEE_CONVERSION =
            ResourceLocation.parse("productivebees:bee_conversion");
    private static final ResourceLocation LIGHTNING_TRANSFORM =
            ResourceLocation.parse("ae2lt:lightning_transform");
    private static final ResourceLocation LIGHTNING_STRIKE =
            ResourceLocation.parse("ae2lt:lightning_strike");
    private static final ResourceLocation TIME_SHIFT =
            ResourceLocation.parse("data_energistics:time_shift");

    /**
     * Each kind carries a default cost, which Entry copies unless given its own, and a base tick
     * count that duration scales.
     */
    public enum Kind {
        WATER(1000, 20),
        LAVA(8000, 40),
        ANVIL(32000, 80),
        EXPLOSION(64000, 120),
        LIGHTNING(128000, 80),
        BEE(256000, 160),
        FIRE(1000, 80),
        FLUX(32000, 80),
        TIME(0, 4800),
        CUSTOM(32000, 80);

        public final int cost;
        public final int baseTicks;

        Kind(int cost, int baseTicks) {
            this.cost = cost;
            this.baseTicks = baseTicks;
        }

        public int duration(int speedSteps) {
            // Each speed step, clamped to 0..8, removes a tenth of baseTicks, and the result is
            // rounded up: WATER with 3 steps gives (20*7+9)/10 = 14 ticks, and with 8 steps gives
            // (20*2+9)/10 = 4.
            return Math.max(1, (baseTicks * (10 - Math.clamp(speedSteps, 0, 8)) + 9) / 10);
        }
    }

    /** One ingredient slot. Non-consumed needs are matched but not taken. */
    public record Need(Ingredient ingredient, int count, boolean consume, ItemStack exact,
            int displayCell) {
        /**
         * displayCell defaults to -1 when not given.
         */
        public Need(Ingredient ingredient, int count, boolean consume, ItemStack exact) {
            this(ingredient, count, consume, exact, -1);
        }

        boolean accepts(ItemStack stack) {
            // An empty stack never matches. A non-empty exact stack must match by item and
            // components, and in that case the ingredient is not consulted; otherwise the
            // ingredient test decides.
            return !stack.isEmpty() && (exact.isEmpty()
                    ? ingredient.test(stack) : ItemStack.isSameItemSameComponents(exact, stack));
        }

        public static Need of(Ingredient ingredient) {
            return new Need(ingredient, 1, true, ItemStack.EMPTY);
        }
    }

    /**
     * The shorter constructors default cost to the kind's cost and fixedTicks to 0, and 0 means
     * the duration follows speed scaling.
     */
    public record Entry(String id, Kind kind, List<Need> needs, List<ItemStack> results,
            TransformRecipe transform, int priority, int cost, int fixedTicks) {
        public Entry(String id, Kind kind, List<Need> needs, List<ItemStack> results,
                TransformRecipe transform, int priority) {
            this(id, kind, needs, results, transform, priority, kind.cost);
        }

        public Entry(String id, Kind kind, List<Need> needs, List<ItemStack> results,
                TransformRecipe transform, int priority, int cost) {
            this(id, kind, needs, results, transform, priority, cost, 0);
        }

        /** Entries with fixed ticks ignore speed upgrades; the rest scale with them. */
        public int duration(int speedSteps) {
            return fixedTicks > 0 ? fixedTicks : kind.duration(speedSteps);
        }

        public long weight() {
            // Total item count across all needs, catalysts included; collect sorts by this in
            // descending order, so larger multi-input entries come first.
            return needs.stream().mapToLong(Need::count).sum();
        }

        /** Research Note weight exposed only for the complete AE2LT easter-egg path. */
        public int researchNoteWeight() {
            // Returns -1 unless both the id matches and the ae2lt mod is loaded, so
            // WorldResearchExplosion and its ae2lt config are only reached when that mod is
            // present.
            return "ae2mm:overload_tnt_mysterious_cell".equals(id) && lightningTechLoaded()
                    ? WorldResearchExplosion.researchWeight() : -1;
        }

        /** Runs the real recipe logic for allocated inputs. AE2LT may attach preset data here. */
        public List<ItemStack> assemble(Level level, List<ItemStack> inputs) {
            // Transform-backed entries build their result from the allocated inputs through the
            // transform recipe, so the stored results list is not used for them.
            if (transform != null) {
                return List.of(transform.assemble(new TransformRecipeInput(inputs),
                        level.registryAccess()));
            }
            // Copies are returned so callers can change the outputs without touching the entry's
            // stored stacks.
            List<ItemStack> outputs = results.stream().map(ItemStack::copy).toList();
            if ("ae2mm:overload_tnt_mysterious_cell".equals(id) && lightningTechLoaded()) {
                WorldResearchExplosion.initialize(outputs.getFirst());
            }
            return outputs;
        }
    }

    /**
     * taken[s] is the number of items to remove from stacks[s]; units that non-consumed needs
     * claim are left out.
     */
    public record Allocation(int[] taken) {}

    /** Maximum-flow allocation for conjunctive ingredients and exact stack capacities. */
    public static Allocation allocate(List<Need> needs, List<ItemStack> stacks) {
        final int requirementCount = needs.size();
        final int stackCount = stacks.size();
        // Node 0 is the source, nodes 1..N are the needs, N+1..N+S are the stacks, and N+S+1 is
        // the sink.
        final int source = 0;
        final int sink = requirementCount + stackCount + 1;
        // Returns null when there are no needs or every stack is empty.
        if (requirementCount == 0 || stacks.stream().noneMatch(stack -> !stack.isEmpty())) {
            return null;
        }
        // Cheap early rejection: if the stacks a need accepts hold fewer items than its count, no
        // flow can satisfy it, so the matrix is never built.
        for (Need need : needs) {
            if (stacks.stream().filter(need::accepts).mapToLong(ItemStack::getCount).sum()
                    < need.count) {
                return null;
            }
        }
        // Capacities run source→need = need count, need→stack = stack size where the need accepts
        // it, and stack→sink = stack size; the last edge stops one stack from covering more items
        // across all needs than it holds.
        final int[][] network = new int[sink + 1][sink + 1];
        long target = 0;
        long flow = 0;
        for (int n = 0; n < requirementCount; n++) {
            Need need = needs.get(n);
            // A need with a count of zero or less makes the whole allocation fail.
            if (need.count <= 0) {
                return null;
            }
            target += need.count;
            network[source][1 + n] = need.count;
            for (int s = 0; s < stackCount; s++) {
                if (need.accepts(stacks.get(s))) {
                    network[1 + n][1 + requirementCount + s] = stacks.get(s).getCount();
                }
            }
        }
        for (int s = 0; s < stackCount; s++) {
            network[1 + requirementCount + s][sink] = stacks.get(s).getCount();
        }
        // Edmonds-Karp: each pass does a breadth-first search for a path with spare capacity in
        // the residual matrix and pushes at least one unit along it, until every need is filled.
        while (flow < target) {
            int[] parent = new int[sink + 1];
            Arrays.fill(parent, -1);
            parent[source] = source;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(source);
            while (!queue.isEmpty() && parent[sink] < 0) {
                int node = queue.remove();
                // Neighbours are scanned in index order, so among equally short paths the
                // lower-numbered needs and stacks win.
                for (int next = source + 1; next <= sink; next++) {
                    if (parent[next] < 0 && network[node][next] > 0) {
                        parent[next] = node;
                        queue.add(next);
                    }
                }
            }
            if (parent[sink] < 0) {
                // No path left before reaching the target means the needs cannot all be met at
                // once.
                return null;
            }
            int amount = Integer.MAX_VALUE;
            for (int node = sink; node != source; node = parent[node]) {
                amount = Math.min(amount, network[parent[node]][node]);
            }
            // Adding the pushed amount to the reverse edge lets later paths reroute earlier
            // choices. For example, if need A (accepting X or Y) first takes X, and need B accepts
            // only X, the next path runs B→X→A→Y→sink, moving A onto Y.
            for (int node = sink; node != source; node = parent[node]) {
                network[parent[node]][node] -= amount;
                network[node][parent[node]] += amount;
            }
            flow += amount;
        }
        int[] taken = new int[stackCount];
        for (int s = 0; s < stackCount; s++) {
            for (int n = 0; n < requirementCount; n++) {
                if (needs.get(n).consume) {
                    // The stack→need entry started at 0, so its residual now equals the units
                    // assigned from that stack to that need; units held by catalysts still count
                    // against the stack but are not taken.
                    taken[s] += network[1 + requirementCount + s][1 + n];
                }
            }
        }
        return new Allocation(taken);
    }

    /**
     * Ingredients are consumed one each; catalysts need one matching item that is left in place.
     */
    static List<Need> anvilNeeds(AnvilRecipe recipe) {
        ArrayList<Need> needs = new ArrayList<>();
        recipe.ingredients().forEach(ingredient -> needs.add(Need.of(ingredient)));
        recipe.catalysts().forEach(
                catalyst -> needs.add(new Need(catalyst, 1, false, ItemStack.EMPTY)));
        return needs;
    }

    static boolean matchAnvil(AnvilRecipe recipe, RecipeInput input) {
        ArrayList<ItemStack> stacks = new ArrayList<>();
        // Every slot is copied, empties included; allocate skips them because no need accepts an
        // empty stack.
        for (int i = 0; i < input.size(); i++) {
            stacks.add(input.getItem(i));
        }
        return allocate(anvilNeeds(recipe), stacks) != null;
    }

    /**
     * Weak keys let a discarded recipe manager and its cached entries be garbage-collected.
     */
    private static final Map<RecipeManager, List<Entry>> CACHE = new WeakHashMap<>();
    /**
     * The recipe collection last seen for each manager, compared by identity to detect reloads.
     */
    private static final Map<RecipeManager, Collection<RecipeHolder<?>>> SOURCES = new WeakHashMap<>();

    public static synchronized void invalidate() {
        CACHE.clear();
        SOURCES.clear();
    }

    public static synchronized List<Entry> all(Level level) {
        RecipeManager manager = level.getRecipeManager();
        Collection<RecipeHolder<?>> current = manager.getRecipes();
        // A manager that hands back a different collection object has its cached list dropped and
        // rebuilt; the same object reuses the cache.
        Collection<RecipeHolder<?>> previous = SOURCES.put(manager, current);
        if (previous != null && previous != current) {
            CACHE.remove(manager);
        }
        return CACHE.computeIfAbsent(manager, ignored -> collect(level, manager));
    }

    /** JEI exposes the Research Note effect as the first world recipe when it is present. */
    public static List<Entry> forJei(Level level) {
        // Built fresh each call instead of through the cache. The loop starts at 1 because an
        // entry already at index 0 needs no move.
        ArrayList<Entry> displayed = new ArrayList<>(collect(level, level.getRecipeManager()));
        for (int i = 1; i < displayed.size(); i++) {
            if ("ae2mm:overload_tnt_mysterious_cell".equals(displayed.get(i).id())) {
                displayed.addFirst(displayed.remove(i));
                break;
            }
        }
        return List.copyOf(displayed);
    }

    public static ItemStack item(String id) {
        // An unregistered id yields an empty stack, which callers treat as "not available".
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id))
                .map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    private static boolean lightningTechLoaded() {
        // ModList.get() is checked for null before use.
        return ModList.get() != null && ModList.get().isLoaded("ae2lt");
    }

    private static List<Entry> collect(Level level, RecipeManager manager) {
        List<Entry> entries = new ArrayList<>();
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            String id = holder.id().toString();
            Recipe<?> recipe = holder.value();
            if (recipe instanceof AnvilRecipe anvil) {
                entries.add(new Entry(id, Kind.ANVIL, anvilNeeds(anvil),
                        List.of(anvil.result()), null, 0));
                continue;
            }
            if (recipe instanceof TransformRecipe transform) {
                TransformCircumstance circumstance = transform.getCircumstance();
                // Only explosion, water and lava circumstances become entries; other transform
                // recipes are skipped, and continue keeps them from the type checks below.
                Kind kind = circumstance.isExplosion() ? Kind.EXPLOSION
                        : circumstance.isFluid(Fluids.WATER) ? Kind.WATER
                        : circumstance.isFluid(Fluids.LAVA) ? Kind.LAVA : null;
                if (kind != null) {
                    entries.add(new Entry(id, kind,
                            transform.ingredients.stream().map(Need::of).toList(),
                            List.of(transform.output), transform, 0));
                }
                continue;
            }
            ResourceLocation type = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
            if (BEE_CONVERSION.equals(type)) {
                WorldBees.collect(entries, id, recipe);
            } else if (LIGHTNING_TRANSFORM.equals(type) || LIGHTNING_STRIKE.equals(type)) {
                WorldLightning.collect(entries, id, recipe, level);
            } else if (TIME_SHIFT.equals(type) && id.equals("data_energistics:transform/time_core")) {
                WorldTimeCore.collect(entries, id, recipe);
            }
        }
        // Budding quartz struck by lightning becomes budding energized crystal; damaged maps to chipped.
        String[] from = {"flawless", "flawed", "chipped", "damaged"};
        String[] to = {"flawless", "flawed", "chipped", "chipped"};
        // Pairs are skipped when either item is unregistered, and priority -1 places them after
        // equal-weight entries with priority 0.
        for (int i = 0; i < from.length; i++) {
            ItemStack budding = item("ae2:" + from[i] + "_budding_quartz");
            ItemStack result = item("neoecoae:" + to[i] + "_budding_energized_crystal");
            if (!budding.isEmpty() && !result.isEmpty()) {
                entries.add(new Entry("ae2mm:eco/" + from[i], Kind.LIGHTNING,
                        List.of(Need.of(Ingredient.of(budding))), List.of(result), null, -1));
            }
        }
        ItemStack infinityDust = item("enderio:grains_of_infinity");
        ItemStack suspicious = item("enderio:suspicious_seed");
        if (!infinityDust.isEmpty() && !suspicious.isEmpty()) {
            // One consumed flint and steel yields 8 grains plus one suspicious seed.
            entries.add(new Entry("ae2mm:infinity_fire", Kind.FIRE,
                    List.of(Need.of(Ingredient.of(Items.FLINT_AND_STEEL))),
                    List.of(infinityDust.copyWithCount(8), suspicious), null, 0));
        }
        if (ModList.get() != null && ModList.get().isLoaded("fluxnetworks")) {
            ItemStack flux = item("fluxnetworks:flux_dust");
            if (!flux.isEmpty()) {
                // Obsidian plus 64 redstone gives weight 65, which sorts this entry ahead of the
                // 64-powder concrete entries.
                entries.add(new Entry("ae2mm:flux_dust", Kind.FLUX, List.of(
                        Need.of(Ingredient.of(Items.OBSIDIAN)),
                        new Need(Ingredient.of(Items.REDSTONE), 64, true, ItemStack.EMPTY)),
                        List.of(flux.copyWithCount(64), new ItemStack(Items.COBBLESTONE)), null, 0));
            }
        }
        for (DyeColor color : DyeColor.values()) {
            String name = color.getName();
            ItemStack powder = item("minecraft:" + name + "_concrete_powder");
            ItemStack concrete = item("minecraft:" + name + "_concrete");
            if (powder.isEmpty() || concrete.isEmpty()) {
                continue;
            }
            // 64-powder batch with a fixed one-tick duration.
            entries.add(new Entry("ae2mm:concrete/" + name, Kind.WATER, List.of(new Need(
                    Ingredient.of(powder), 64, true, ItemStack.EMPTY)), List.of(
                    concrete.copyWithCount(64)), null, 0, Kind.WATER.cost, 1));
        }
        if (ModList.get() != null && ModList.get().isLoaded("productivebees")) {
            WorldBees.collectRadioactive(entries);
        }
        if (lightningTechLoaded()) {
            WorldResearchExplosion.collect(entries);
        }
        if (ModList.get() != null && ModList.get().isLoaded("ae2cs")) {
            WorldWaterSeeds.collect(entries);
        }

        MachineProcessingRecipes.Catalog custom =
                MachineProcessingRecipes.forMachine(level, "world");
        // Entries whose first result the catalog rejects are removed; entries with no results pass
        // here and are dropped by the final filter.
        entries.removeIf(entry -> !entry.results().isEmpty()
                && !custom.allowsPrimary(entry.results().getFirst()));
        for (RecipeHolder<MachineProcessingRecipe> holder : custom.additions()) {
            // Skipped so a catalog recipe with this id cannot add a second definition of that
            // entry.
            if ("ae2mm:overload_tnt_mysterious_cell".equals(holder.id().toString())) {
                continue;
            }
            MachineProcessingRecipe recipe = holder.value();
            Kind kind = Kind.CUSTOM;
            entries.add(new Entry(holder.id().toString(), kind, recipe.inputs().stream().map(input -> {
                // Each catalog input becomes an exact-match need whose count is the input amount
                // cast to int.
                ItemStack exact = ((AEItemKey) input.what()).toStack(1);
                return new Need(Ingredient.of(exact), (int) input.amount(), true, exact);
            }).toList(), recipe.outputs().stream().map(output ->
                    ((AEItemKey) output.what()).toStack((int) output.amount())).toList(),
                    null, 1, recipe.energy() < 0 ? kind.cost : (int) recipe.energy()));
        }
        // Entries with no needs, any ingredient with no items, or any empty result stack are
        // dropped.
        entries.removeIf(entry -> entry.needs().isEmpty()
                || entry.needs().stream().anyMatch(need -> need.ingredient().hasNoItems())
                || entry.results().stream().anyMatch(ItemStack::isEmpty));
        // Heaviest first, then higher priority, then by id, which makes the order deterministic
        // for equal weight and priority.
        entries.sort(Comparator.comparingLong(Entry::weight).reversed()
                .thenComparing(Comparator.comparingInt(Entry::priority).reversed())
                .thenComparing(Entry::id));
        return List.copyOf(entries);
    }

}
