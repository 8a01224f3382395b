/*
 * Builds and caches, for each recipe manager and adaptive machine kind, a flat list of Entry
 * records that describe other machines' recipes read through reflection, along with configured
 * addition recipes. It also matches those entries against slot contents. all() starts a new
 * Catalog whenever the recipe manager's recipe collection object changes. It converts each native
 * recipe with read(), applies configured energy overrides through priced(), and keeps the list per
 * kind. Entry.match either hands matching to the native recipe or solves it with the max-flow
 * allocate(). The helpers call, staticCall, construct and field find public members by name and
 * argument types and rethrow reflective failures as IllegalStateException, and report() logs each
 * failing key once.
 */
package com.zendetor.adaptive;

import appeng.api.config.PowerMultiplier;
import appeng.api.config.PowerUnit;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.FluidStack;

import org.slf4j.Logger;

public final class NativeRecipes {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Keys already logged by report(); once a key is here, later failures under the same key stay
     * silent.
     */
    private static final Set<String> REPORTED = new HashSet<>();
    /**
     * Class-name prefix that is joined with relative names for every reflective lookup of the
     * overload factory classes.
     */
    private static final String LT = "com.moakiee.ae2lt.machine.overloadfactory.";

    /**
     * One item requirement: a stack predicate and the count needed for a single recipe copy.
     */
    public record Need(Predicate<ItemStack> test, int amount) {}

    /**
     * Normalized recipe; read() fills lightning and tier only for overload recipes and stores
     * energy in AE units.
     */
    public record Entry(ResourceLocation id, Object nativeRecipe, List<Need> items,
            Predicate<FluidStack> fluidTest, int fluidAmount, List<ItemStack> outputs,
            FluidStack fluidOutput, double energy, int lightning, Object tier) {
        /**
         * Returns how much to take from each slot to run `copies` crafts at once, or null when it
         * can't. The fluid amount is multiplied as a long, so fluidAmount 1000 with copies 3 needs
         * at least 3000 in the tank without int overflow, and the fluid test runs only when the
         * recipe needs fluid.
         */
        public int[] match(List<ItemStack> slots, FluidStack fluid, int copies) {
            if (copies < 1 || (long) fluidAmount * copies > fluid.getAmount()
                    || fluidAmount > 0 && !fluidTest.test(fluid)) {
                return null;
            }
            // Simulation recipes bring their own matching, so allocate() is never used for them.
            if (nativeRecipe.getClass().getName()
                    .equals("com.moakiee.ae2lt.machine.lightningchamber.recipe.LightningSimulationRecipe")) {
                return SimulationRoomNative.match(nativeRecipe, slots, copies);
            }
            // Overload recipes plan their own match; empty slots are skipped, but each wrapper
            // carries its original slot index.
            if (nativeRecipe.getClass().getSimpleName().equals("OverloadProcessingRecipe")) {
                List<Object> stacks = new ArrayList<>();
                for (int i = 0; i < slots.size(); i++) {
                    if (!slots.get(i).isEmpty()) {
                        stacks.add(construct(LT + "recipe.OverloadProcessingRecipeInput$SlotStack", i, slots.get(i).copy()));
                    }
                }
                Object input = construct(LT + "recipe.OverloadProcessingRecipeInput", stacks, fluid.copy());
                Optional<?> match = (Optional<?>) call(nativeRecipe, "planMatch", input, copies);
                return match.isEmpty() ? null : (int[]) call(match.get(), "inputConsumptions");
            }
            // Every other entry, including configured additions whose native recipe is the rule
            // itself, is solved by the max-flow allocation.
            return allocate(items, slots, copies);
        }
    }

    /**
     * recipes holds the collection the entries were built from and is compared by identity to
     * detect a reload.
     */
    private record Catalog(Object recipes, Map<AdaptiveKind, List<Entry>> entries) {}

    /**
     * Weak keys let a discarded RecipeManager drop its catalog.
     */
    private static final Map<RecipeManager, Catalog> CACHE = new WeakHashMap<>();

    /**
     * Drops every catalog, so the next all() call rebuilds the lists from the current recipes.
     */
    public static synchronized void invalidate() {
        CACHE.clear();
    }

    /**
     * Synchronized together with invalidate so that CACHE and the lazily filled EnumMap are never
     * changed concurrently.
     */
    public static synchronized List<Entry> all(Level level, AdaptiveKind kind) {
        if (kind == AdaptiveKind.NONE) {
            return List.of();
        }
        // With no level, fake kinds come straight from FakeRecipes and bypass the cache.
        if (level == null && kind.isFake()) {
            return FakeRecipes.nativeEntries(null, kind.fakeTier());
        }
        RecipeManager current = level.getRecipeManager();
        Collection<RecipeHolder<?>> collection = current.getRecipes();
        Catalog catalog = CACHE.get(current);
        // A reload that replaces the collection object discards the cached lists of every kind at
        // once.
        if (catalog == null || catalog.recipes() != collection) {
            catalog = new Catalog(collection, new EnumMap<>(AdaptiveKind.class));
            CACHE.put(current, catalog);
        }
        // Each kind is computed at most once per catalog.
        return catalog.entries().computeIfAbsent(kind, k -> {
            if (k.isFake()) {
                return FakeRecipes.nativeEntries(level, k.fakeTier());
            }
            // Rules come from the machine id "adaptive/" plus the lower-case kind name, e.g.
            // CUTTER gives "adaptive/cutter". They decide which ids are allowed, which recipes are
            // added and which energy costs are overridden.
            var rules = MachineProcessingRecipes.forMachine(level, "adaptive/" + k.name().toLowerCase(Locale.ROOT));
            if (k == AdaptiveKind.SIMULATION) {
                return SimulationRoomNative.recipes(current).stream()
                    .filter(r -> rules.allows(r.id())).map(r -> priced(r, rules)).toList();
            }
            List<Entry> result = new ArrayList<>();
            // Configured additions are converted directly. Item inputs become Needs, the first
            // fluid input gives the fluid test and amount (0 when there is none), and a negative
            // energy value falls back to 4000.
            for (RecipeHolder<MachineProcessingRecipe> holder : rules.additions()) {
                var rule = holder.value();
                FluidStack fluid = configuredFluid(rule.inputs());
                result.add(new Entry(holder.id(), rule, rule.inputs().stream()
                        .filter(s -> s.what() instanceof AEItemKey)
                        .map(s -> new Need(MachineProcessingRecipe.ingredient(s), (int) s.amount())).toList(),
                    f -> FluidStack.isSameFluidSameComponents(f, fluid),
                    fluid.getAmount(), rule.outputs().stream()
                        .filter(s -> s.what() instanceof AEItemKey)
                        .map(MachineProcessingRecipe::item).toList(), configuredFluid(rule.outputs()),
                    rule.energy() < 0 ? 4000 : rule.energy(), 0, null));
            }
            // Overload recipes come from their own native catalog; every other kind scans the full
            // recipe collection.
            Collection<?> recipes = k == AdaptiveKind.OVERLOAD
                ? (Collection<?>) staticCall(LT + "recipe.OverloadProcessingRecipeCatalog", "recipes", current)
                : collection;
            for (Object value : recipes) {
                RecipeHolder<?> holder = (RecipeHolder<?>) value;
                Object recipe = holder.value();
                if (!rules.allows(holder.id())) {
                    continue;
                }
                // Only OVERLOAD reaches the default branch, since NONE, SIMULATION and fake kinds
                // have already returned.
                String expected = switch (k) {
                    case CUTTER -> "CircuitCutterRecipe";
                    case ETCHER -> "CircuitEtcherRecipe";
                    case ASSEMBLER -> "CrystalAssemblerRecipe";
                    case REACTION -> "ReactionChamberRecipe";
                    default -> "OverloadProcessingRecipe";
                };
                if (!recipe.getClass().getSimpleName().equals(expected)) {
                    continue;
                }
                // A failing recipe is reported once and skipped, so one bad recipe does not empty
                // the whole list.
                try {
                    if (k == AdaptiveKind.OVERLOAD && holder.value().isIncomplete()) {
                        continue;
                    }
                    result.add(priced(read(holder.id(), recipe, k), rules));
                } catch (RuntimeException error) {
                    report(holder.id().toString(), error);
                }
            }
            return List.copyOf(result);
        });
    }

    /**
     * Asks the rules for the energy, passing the entry's own energy as the default, and returns
     * the same instance when nothing changes.
     */
    private static Entry priced(Entry r, MachineProcessingRecipes.Catalog rules) {
        double fee = rules.energy(r.id(), r.energy());
        return fee == r.energy() ? r : new Entry(r.id(), r.nativeRecipe(), r.items(), r.fluidTest(),
            r.fluidAmount(), r.outputs(), r.fluidOutput(), fee, r.lightning(), r.tier());
    }

    /**
     * Takes the first fluid stack, truncating its amount to int, or FluidStack.EMPTY when there is
     * none.
     */
    private static FluidStack configuredFluid(List<GenericStack> stacks) {
        return stacks.stream().filter(s -> s.what() instanceof AEFluidKey)
            .findFirst().map(s -> ((AEFluidKey) s.what()).toStack((int) s.amount()))
            .orElse(FluidStack.EMPTY);
    }

    /**
     * Pulls inputs, outputs and energy through kind-specific accessor names. An empty ingredient,
     * non-finite or negative energy, or an amount below 1 throws IllegalArgumentException, which
     * all() catches and reports.
     */
    private static Entry read(ResourceLocation id, Object r, AdaptiveKind kind) {
        List<Need> needs = new ArrayList<>();
        Predicate<FluidStack> fluidTest = f -> true;
        int fluidAmount = 0;
        List<ItemStack> outputs;
        FluidStack fluidOutput = FluidStack.EMPTY;
        double energy;
        int lightning = 0;
        Object tier = null;
        if (kind == AdaptiveKind.OVERLOAD) {
            for (Object n : (List<?>) call(r, "itemInputs")) {
                needs.add(new Need((Ingredient) call(n, "ingredient"), ((Number) call(n, "count")).intValue()));
            }
            fluidAmount = ((Number) call(r, "inputFluidAmount")).intValue();
            // The quantity is checked separately in match against fluidAmount times copies.
            fluidTest = f -> (Boolean) call(r, "hasRequiredFluid", f, 1);
            outputs = ((List<?>) call(r, "itemResults")).stream().map(stack -> ((ItemStack) stack).copy()).toList();
            fluidOutput = ((FluidStack) call(r, "fluidResult")).copy();
            // The native total is in FE and is converted to AE so it matches the other kinds.
            energy = PowerUnit.FE.convertTo(PowerUnit.AE, ((Number) call(r, "totalEnergy")).doubleValue());
            lightning = ((Number) call(r, "lightningCost")).intValue();
            tier = call(r, "lightningTier");
        } else if (kind == AdaptiveKind.ETCHER) {
            for (Object n : (List<?>) call(r, "required")) {
                SizedIngredient sized = (SizedIngredient) n;
                needs.add(new Need(sized.ingredient(), sized.count()));
            }
            outputs = List.of(((ItemStack) call(r, "result")).copy());
            energy = ((Number) call(r, "energyCost")).doubleValue();
        } else {
            // The cutter has a single input; for the other kinds, empty ingredient slots are
            // skipped rather than becoming Needs.
            List<?> ingredients = kind == AdaptiveKind.CUTTER ? List.of(call(r, "getInput")) : (List<?>) call(r, "getInputs");
            for (Object n : ingredients) {
                if (!(Boolean) call(n, "isEmpty")) {
                    needs.add(new Need((Predicate<ItemStack>) call(n, "getIngredient"), ((Number) call(n, "getAmount")).intValue()));
                }
            }
            // The cutter has no fluid input, so its fluid test stays accepting with an amount of
            // 0.
            if (kind != AdaptiveKind.CUTTER) {
                Object f = call(r, "getFluid");
                if (f != null && !(Boolean) call(f, "isEmpty")) {
                    fluidAmount = ((Number) call(f, "getAmount")).intValue();
                    fluidTest = (Predicate<FluidStack>) call(f, "getIngredient");
                }
            }
            if (kind == AdaptiveKind.REACTION) {
                outputs = List.of(((ItemStack) call(r, "getResultItem")).copy());
                fluidOutput = ((FluidStack) call(r, "getResultFluid")).copy();
                energy = PowerMultiplier.CONFIG.multiply(((Number) call(r, "getEnergy")).doubleValue());
            } else {
                // Cutter and assembler outputs are read from a public field, with a fixed base
                // energy of 2000 scaled by the configured multiplier.
                outputs = List.of(((ItemStack) field(r, "output")).copy());
                energy = PowerMultiplier.CONFIG.multiply(2000.0);
            }
        }
        // An Ingredient that matches no items would make the recipe impossible, so the recipe is
        // rejected.
        if (needs.stream().anyMatch(n -> n.test() instanceof Ingredient i && i.getItems().length == 0)) {
            throw new IllegalArgumentException("Empty required ingredient " + id);
        }
        if (!Double.isFinite(energy) || energy < 0 || needs.stream().anyMatch(n -> n.amount() < 1)) {
            throw new IllegalArgumentException("Invalid native recipe " + id);
        }
        return new Entry(id, r, List.copyOf(needs), fluidTest, fluidAmount, outputs, fluidOutput,
            energy, lightning, tier);
    }

    // Max-flow from needs to slots; returns the amount taken from each slot, or null if unsatisfiable.
    public static int[] allocate(List<Need> needs, List<ItemStack> stacks, int copies) {
        // Node layout: 0 is the source, 1..n are needs, n+1..n+m are slots, and the sink is last;
        // e.g. n=2 and m=3 give sink 6 and size 7.
        int n = needs.size(), m = stacks.size(), sink = 1 + n + m, size = sink + 1;
        long[][] flow = new long[size][size];
        long required = 0, available = stacks.stream().mapToLong(ItemStack::getCount).sum();
        for (int i = 0; i < n; i++) {
            long amount = (long) needs.get(i).amount() * copies;
            // Rejects early when the total demand exceeds the total item count. E.g. with 10 items
            // available, a need of 4×2=8 followed by one of 3 fails because 3 > 2.
            if (amount < 0 || amount > available - required) {
                return null;
            }
            required += amount;
            flow[0][i + 1] = amount;
            for (int j = 0; j < m; j++) {
                if (needs.get(i).test().test(stacks.get(j))) {
                    // Each edge from a need to a slot can carry the whole need, so a single slot
                    // may cover it alone.
                    flow[i + 1][1 + n + j] = amount;
                }
            }
        }
        for (int j = 0; j < m; j++) {
            // The capacity from a slot to the sink is its stack count, so no slot gives more than
            // it holds.
            flow[1 + n + j][sink] = stacks.get(j).getCount();
        }
        // Edmonds–Karp: each pass finds a shortest augmenting path by BFS until the required total
        // has been pushed.
        for (long supplied = 0; supplied < required;) {
            int[] parent = new int[size];
            Arrays.fill(parent, -1);
            // Marks the source as visited; the scan starts at node 1, so the source is never
            // queued again.
            parent[0] = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(0);
            while (!queue.isEmpty() && parent[sink] < 0) {
                int from = queue.remove();
                for (int to = 1; to < size; to++) {
                    if (parent[to] < 0 && flow[from][to] > 0) {
                        parent[to] = from;
                        queue.add(to);
                    }
                }
            }
            // No augmenting path is left while demand is still unmet, so the needs cannot be
            // satisfied.
            if (parent[sink] < 0) {
                return null;
            }
            // The bottleneck is capped at the remaining demand, so the loop stops at exactly
            // `required`.
            long amount = required - supplied;
            for (int p = sink; p != 0; p = parent[p]) {
                amount = Math.min(amount, flow[parent[p]][p]);
            }
            // Reverse capacity lets later paths reroute items that earlier paths assigned to a
            // need.
            for (int p = sink; p != 0; p = parent[p]) {
                flow[parent[p]][p] -= amount;
                flow[p][parent[p]] += amount;
            }
            supplied += amount;
        }
        int[] used = new int[m];
        for (int j = 0; j < m; j++) {
            // The reverse capacity on a sink-to-slot edge equals the items pushed through that
            // slot, which is at most its stack count.
            used[j] = Math.toIntExact(flow[sink][1 + n + j]);
        }
        return used;
    }

    /**
     * Reads a public field by name, rethrowing reflective failures as IllegalStateException.
     */
    public static Object field(Object target, String name) {
        try {
            return target.getClass().getField(name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Public methods of each class, inherited ones included, grouped by name and computed once per
     * class.
     */
    private static final ClassValue<Map<String, List<Method>>> METHODS =
        new ClassValue<>() {
            @Override
            protected Map<String, List<Method>> computeValue(Class<?> type) {
                HashMap<String, List<Method>> result = new HashMap<>();
                for (Method method : type.getMethods()) {
                    result.computeIfAbsent(method.getName(), name -> new ArrayList<>())
                        .add(method);
                }
                return result;
            }
        };

    /**
     * Looks the class up by name and invokes a static method with a null target.
     */
    public static Object staticCall(String type, String name, Object... args) {
        try {
            return invoke(Class.forName(type), null, name, args);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object call(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    /**
     * Arity must match; a null argument is accepted for any parameter type.
     */
    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps int, long, boolean and double to their wrappers so boxed arguments pass isInstance.
     */
    private static Class<?> wrap(Class<?> t) {
        return t == int.class ? Integer.class : t == long.class ? Long.class
            : t == boolean.class ? Boolean.class : t == double.class ? Double.class : t;
    }

    /**
     * Uses the first public constructor whose parameters accept the arguments.
     */
    public static Object construct(String type, Object... args) {
        try {
            for (Constructor<?> c : Class.forName(type).getConstructors()) {
                if (accepts(c.getParameterTypes(), args)) {
                    return c.newInstance(args);
                }
            }
            throw new NoSuchMethodException(type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first same-named method that accepts the arguments is invoked; when none does, the
     * resulting NoSuchMethodException is rethrown as IllegalStateException.
     */
    private static Object invoke(Class<?> type, Object target, String name, Object[] args) {
        try {
            for (Method m : METHODS.get(type).getOrDefault(name, List.of())) {
                if (accepts(m.getParameterTypes(), args)) {
                    return m.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(type.getName() + "." + name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void report(String key, Throwable error) {
        if (REPORTED.add(key)) {
            LOG.error("Adaptive factory native integration unavailable: {}", key, error);
        }
    }
}
