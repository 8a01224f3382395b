/*
 * Turns processing patterns into reactor recipe matches. entries builds a list of recipe entries
 * for each level from three sources, in this order: custom machine additions for "reactor", native
 * recipes of the mod loaded as "bigreactors" read through reflection, and fuel-to-product chains
 * derived from that mod's reactant and reaction registries. The list is cached per level until
 * invalidate bumps the shared generation counter or the level's recipe manager or recipe
 * collection changes. match compares a pattern's summed inputs and outputs against those entries,
 * and allocate checks that the ingredients can consume the delivered amounts exactly.
 */
package com.zendetor.reactor;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;

import com.zendetor.ZendeTor;
import com.zendetor.factory.FactoryAmounts;
import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Reactor recipes: custom machine processing recipes plus Extreme Reactors'
 * native recipes and fuel mappings, read through reflection.
 */
public final class ReactorRecipes {
    /**
     * Package prefixes for the reactor mod's classes; every type of that mod is reached by name
     * through reflection, so these strings must follow that mod's class layout.
     */
    private static final String API = "it.zerono.mods.extremereactors.api.";
    private static final String RECIPES = "it.zerono.mods.extremereactors.gamecontent.multiblock.";
    /**
     * Native recipe classes that entries accepts; a recipe qualifies if its class or any
     * superclass has one of these exact names.
     */
    private static final Set<String> FAMILIES = Set.of(
            RECIPES + "reprocessor.recipe.ReprocessorRecipe",
            RECIPES + "fluidizer.recipe.FluidizerSolidRecipe",
            RECIPES + "fluidizer.recipe.FluidizerSolidMixingRecipe",
            RECIPES + "fluidizer.recipe.FluidizerFluidMixingRecipe");

    /**
     * Shared counter compared against each cached snapshot; any change makes every snapshot built
     * earlier stale.
     */
    private static long generation;
    /**
     * Weak keys let an unloaded level and its snapshot be garbage collected.
     */
    private static final Map<Level, Snapshot> CACHE = new WeakHashMap<>();

    private ReactorRecipes() {
    }

    /**
     * Bumps the generation so that any snapshot built earlier is rejected, and drops all cached
     * snapshots.
     */
    public static void invalidate() {
        generation++;
        CACHE.clear();
    }

    public static long generation() {
        return generation;
    }

    /**
     * One input slot. alternatives lists the concrete stacks it accepts, and an empty list makes
     * entries drop a native recipe. test and amount decide, for each candidate key, whether it
     * fits and how much of it is needed; allocate uses only test and amount.
     */
    public record Ingredient(List<GenericStack> alternatives,
            Predicate<AEKey> test,
            ToLongFunction<AEKey> amount) {
        public Ingredient {
            alternatives = List.copyOf(alternatives);
        }
    }

    /**
     * Entries default to 8000 energy and nativeFuel false; only the fuel chains from addReactions
     * set nativeFuel to true.
     */
    public record Entry(ResourceLocation id,
            List<Ingredient> inputs,
            List<GenericStack> outputs,
            double energy,
            boolean nativeFuel) {
        public Entry(ResourceLocation id, List<Ingredient> inputs, List<GenericStack> outputs) {
            this(id, inputs, outputs, 8000.0D);
        }

        public Entry(ResourceLocation id, List<Ingredient> inputs, List<GenericStack> outputs, double energy) {
            this(id, inputs, outputs, energy, false);
        }

        public Entry {
            inputs = List.copyOf(inputs);
            outputs = List.copyOf(outputs);
        }

        /**
         * True when every ingredient can claim one key of actual and the claims use up each amount
         * exactly; the map is copied because allocate changes it while searching.
         */
        public boolean matches(Map<AEKey, Long> actual) {
            return allocate(inputs, 0, new LinkedHashMap<>(actual));
        }
    }

    /**
     * Result returned for a pattern: recipe is the entry id as a string, and the maps are the
     * pattern's own summed amounts, not the entry's.
     */
    public record Match(String recipe,
            Map<AEKey, Long> inputs,
            Map<AEKey, Long> outputs,
            double energy,
            boolean nativeFuel) {
        public Match(String recipe, Map<AEKey, Long> inputs, Map<AEKey, Long> outputs) {
            this(recipe, inputs, outputs, 8000.0D, false);
        }

        /**
         * Reactor matches never scale, so the value is fixed at 1.
         */
        public int parallelMultiplier() {
            return 1;
        }
    }

    /**
     * Returns null unless details is a processing pattern whose summed inputs and outputs are both
     * non-empty; when delivered is given, it must equal the pattern inputs exactly. The first
     * entry in entries order whose summed outputs equal the pattern outputs and whose ingredients
     * consume the inputs exactly wins, so custom additions take precedence over native recipes and
     * fuel chains.
     */
    public static Match match(Level level,
            Set<ResourceLocation> reactorBlockTypes,
            IPatternDetails details,
            Map<AEKey, Long> delivered) {
        if (!(details instanceof AEProcessingPattern processing))
            return null;
        try {
            var inputs = FactoryAmounts.of(processing.getSparseInputs());
            var outputs = FactoryAmounts.of(processing.getOutputs());
            if (inputs.isEmpty() || outputs.isEmpty() || delivered != null && !inputs.equals(delivered))
                return null;

            for (Entry entry : entries(level)) {
                if (FactoryAmounts.of(entry.outputs()).equals(outputs) && entry.matches(inputs)) {
                    return new Match(entry.id().toString(), inputs, outputs, entry.energy(),
                            entry.nativeFuel());
                }
            }
            return null;
        } catch (ArithmeticException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Backtracking search. The ingredient at index tries each key its test accepts whose required
     * amount is positive and no more than what remains, subtracts that amount, recurses, then
     * restores it before trying the next key. Two ingredients may draw on the same key. Success
     * needs every remaining amount at zero, so leftovers fail. Example: ingredients {2 of X} and
     * {1 of X or Y} with actual {X:2, Y:1}. The first takes X, leaving 0; the second cannot take X
     * because 1 > 0, so it takes Y; all amounts are zero, so the result is true.
     */
    private static boolean allocate(List<Ingredient> inputs, int index, Map<AEKey, Long> remaining) {
        if (index == inputs.size())
            return remaining.values().stream().allMatch(amount -> amount == 0L);

        Ingredient ingredient = inputs.get(index);
        // Iterates over a copy of the keys because the loop updates the map.
        for (AEKey key : List.copyOf(remaining.keySet())) {
            if (!ingredient.test().test(key))
                continue;

            long required = ingredient.amount().applyAsLong(key);
            long available = remaining.get(key);
            if (required <= 0L || required > available)
                continue;

            remaining.put(key, available - required);
            boolean matched = allocate(inputs, index + 1, remaining);
            // Restores the amount so that the next candidate key, and callers higher in the
            // recursion, see the map unchanged.
            remaining.put(key, available);
            if (matched)
                return true;
        }
        return false;
    }

    /**
     * Gives an empty list when level is null or the "bigreactors" mod is absent. A cached snapshot
     * is reused only if its generation matches and the level still has the very same recipe
     * manager and recipe collection objects, compared by identity.
     */
    public static List<Entry> entries(Level level) {
        if (level == null || !ModList.get().isLoaded("bigreactors"))
            return List.of();

        var manager = level.getRecipeManager();
        var loaded = level.getRecipeManager().getRecipes();
        Snapshot cached = CACHE.get(level);
        if (cached != null && cached.generation() == generation &&
                cached.manager() == manager && cached.loaded() == loaded)
            return cached.entries();

        // Custom additions come first, and each input becomes an exact-key ingredient with a fixed
        // amount; a negative energy means unset and falls back to 8000.
        var catalog = MachineProcessingRecipes.forMachine(level, "reactor");
        List<Entry> result = new ArrayList<>();
        for (RecipeHolder<MachineProcessingRecipe> holder : catalog.additions()) {
            MachineProcessingRecipe recipe = holder.value();
            result.add(new Entry(
                    holder.id(),
                    recipe.inputs().stream()
                            .map(input -> new Ingredient(List.of(input),
                                    input.what()::equals,
                                    key -> input.amount()))
                            .toList(),
                    recipe.outputs(),
                    recipe.energy() < 0.0D ? 8_000.0D : recipe.energy()));
        }
        // Marks where native and fuel entries begin, so the final filter never removes custom
        // additions.
        int customCount = result.size();
        for (RecipeHolder<?> holder : loaded) {
            Object recipe = holder.value();
            boolean supported = false;
            // Walks the whole class hierarchy without stopping; a name match at any level marks
            // the recipe as supported.
            for (Class<?> type = recipe.getClass(); type != null; type = type.getSuperclass()) {
                if (FAMILIES.contains(type.getName()))
                    supported = true;
            }
            if (!supported)
                continue;

            try {
                List<Ingredient> ingredients = new ArrayList<>();
                // Single-input recipes expose a no-argument getIngredient; any other recipe is
                // read as two-input through getIngredient1 and getIngredient2.
                if (has(recipe, "getIngredient")) {
                    ingredients.add(nativeIngredient(call(recipe, "getIngredient")));
                } else {
                    ingredients.add(nativeIngredient(call(recipe, "getIngredient1")));
                    ingredients.add(nativeIngredient(call(recipe, "getIngredient2")));
                }

                // The result object holds the stack under getResult and its amount under
                // getAmount. A null or empty stack, or a non-positive amount, makes generic return
                // null, and the recipe is skipped.
                Object nativeResult = call(recipe, "getResult");
                Object stack = call(nativeResult, "getResult");
                GenericStack output = generic(stack, ((Number) call(nativeResult, "getAmount")).longValue());
                if (output == null || ingredients.stream().anyMatch(ingredient -> ingredient.alternatives().isEmpty()))
                    continue;
                result.add(new Entry(holder.id(), ingredients, List.of(output)));
            } catch (ReflectiveOperationException | RuntimeException error) {
                // A recipe whose shape differs is logged and skipped without affecting the others.
                ZendeTor.LOGGER.warn("Skipping unsupported native AE reactor recipe {}", holder.id(),
                        error);
            }
        }
        // addReactions appends straight into result, so a failure part way keeps the fuel entries
        // added before it.
        try {
            addReactions(result);
        } catch (ReflectiveOperationException | RuntimeException error) {
            ZendeTor.LOGGER.warn("Cannot read Extreme Reactors fuel mappings", error);
        }
        // Native recipes and fuel chains are kept only if the reactor catalog allows the id of
        // their first output; entries with no outputs are kept.
        result.subList(customCount, result.size()).removeIf(entry -> !entry.outputs().isEmpty() &&
                !catalog.allowsPrimary(entry.outputs().getFirst().what().getId()));
        // The immutable copy is both cached and returned, so all callers share one list per
        // snapshot.
        List<Entry> snapshot = List.copyOf(result);
        CACHE.put(level, new Snapshot(generation, manager, loaded, snapshot));
        return snapshot;
    }

    /**
     * Alternatives are the native ingredient's matching elements, each with the amount the
     * ingredient reports for it; duplicates are removed and elements that generic rejects are
     * dropped. test and amount rebuild a one-unit stack from the candidate key and ask the native
     * ingredient. Any reflection failure reads as not accepted, or as zero needed, and allocate
     * treats both as unusable.
     */
    private static Ingredient nativeIngredient(Object nativeInput) throws ReflectiveOperationException {
        List<GenericStack> variants = new ArrayList<>();
        for (Object value : (List<?>) call(nativeInput, "getMatchingElements")) {
            GenericStack variant = generic(value, ((Number) call(nativeInput, "getAmount", value)).longValue());
            if (variant != null && !variants.contains(variant))
                variants.add(variant);
        }
        return new Ingredient(variants,
                key -> {
                    Object stack = stack(key, 1L);
                    if (stack == null)
                        return false;
                    try {
                        return (Boolean) call(nativeInput, "testIgnoreAmount", stack);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        return false;
                    }
                },
                key -> {
                    Object stack = stack(key, 1L);
                    if (stack == null)
                        return 0L;
                    try {
                        return ((Number) call(nativeInput, "getAmount", stack)).longValue();
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        return 0L;
                    }
                });
    }

    /**
     * Derives fuel entries. Each item and fluid is followed through its reactant mapping, then the
     * reaction for that reactant, then the mapping from the reaction's waste back to a solid or
     * fluid. The chained amounts are then turned into whole input and output counts.
     */
    private static void addReactions(List<Entry> result) throws ReflectiveOperationException {
        Class<?> mappings = Class.forName(API + "reactor.ReactantMappingsRegistry");
        Class<?> reactions = Class.forName(API + "reactor.ReactionsRegistry");
        List<Object> fuels = new ArrayList<>();
        // Every registered item becomes a one-count probe; empty stacks, such as the one for air,
        // are left out.
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack stack = new ItemStack(item);
            if (!stack.isEmpty())
                fuels.add(stack);
        }
        // Fluids are probed with amount 1, and only in their source state.
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            FluidStack stack = new FluidStack(fluid, 1);
            if (!stack.isEmpty() && fluid.isSource(fluid.defaultFluidState()))
                fuels.add(stack);
        }
        Set<String> seen = new HashSet<>();
        // Solid fuels use the solid lookups and map back to solid products; fluid fuels stay on
        // the fluid side throughout.
        for (Object fuel : fuels) {
            boolean solid = fuel instanceof ItemStack;
            Optional<?> input = (Optional<?>) call(
                    mappings, solid ? "getFromSolid" : "getFromFluid", fuel);
            if (input.isEmpty())
                continue;
            Object from = input.get();
            Object reactant = mapping(from, "getProduct");
            Optional<?> reactionValue = (Optional<?>) call(reactions, "get", reactant);
            if (reactionValue.isEmpty())
                continue;
            Object reaction = reactionValue.get();
            Object waste = mapping(reaction, "getProduct");
            Optional<?> output = (Optional<?>) call(
                    mappings, solid ? "getToSolid" : "getToFluid", waste);
            if (output.isEmpty())
                continue;
            // One waste can map to several products, and each product gives its own entry.
            for (Object to : (List<?>) output.get()) {
                // Arguments in order: fuel to reactant, reactant consumed to waste produced, and
                // waste to product.
                long[] ratio = exactRatio(
                        number(from, "getSourceAmount"), number(from, "getProductAmount"),
                        number(reaction, "getSourceAmount"), number(reaction, "getProductAmount"),
                        number(to, "getSourceAmount"), number(to, "getProductAmount"));
                // Ratios with a count above Integer.MAX_VALUE are skipped.
                if (ratio == null || ratio[0] > Integer.MAX_VALUE || ratio[1] > Integer.MAX_VALUE)
                    continue;
                // The product stack is built with the mapping's own source amount; generic then
                // replaces that size with the ratio's output count.
                Object product = call(
                        mappings, solid ? "getSolidStackFrom" : "getFluidStackFrom", to,
                        ((Number) mapping(to, "getSourceAmount")).intValue());
                GenericStack in = generic(fuel, ratio[0]);
                GenericStack out = generic(product, ratio[1]);
                if (in == null || out == null)
                    continue;
                // The same input and output pair, reached again through another fuel path, is
                // added only once.
                String signature = in + "->" + out;
                if (!seen.add(signature))
                    continue;
                ResourceLocation fuelId = solid ? BuiltInRegistries.ITEM.getKey(((ItemStack) fuel).getItem()) :
                        BuiltInRegistries.FLUID.getKey(((FluidStack) fuel).getFluid());
                // The running count of seen signatures, taken after this one is added, keeps ids
                // distinct even when one fuel has several products.
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath("ae2mm",
                        "reactor_fuel/" + fuelId.getNamespace() + "/" + fuelId.getPath() + "/" + seen.size());
                Ingredient ingredient = new Ingredient(List.of(in), key -> key.equals(in.what()),
                        key -> in.amount());
                result.add(new Entry(id, List.of(ingredient), List.of(out), 8000.0D, true));
            }
        }
    }

    /**
     * @return {@code [input, output]} amounts of the whole fuel-to-product chain
     *         in lowest terms, or {@code null} if any amount is not positive or
     *         the result does not fit in a long.
     */
    public static long[] exactRatio(long source, long reactant, long consumed, long produced, long waste,
            long output) {
        // Output per input is reactant/source × produced/consumed × output/waste, so the input
        // count is the reduced denominator and the output count is the reduced numerator. Example:
        // source 1, reactant 1000, consumed 2, produced 1, waste 1000, output 1 gives 1000 over
        // 2000; the gcd is 1000, so the result is [2, 1].
        if (source <= 0L || reactant <= 0L || consumed <= 0L || produced <= 0L || waste <= 0L || output <= 0L)
            return null;

        // BigInteger keeps the triple products exact; only the reduced results have to fit in a
        // long.
        BigInteger numerator = BigInteger.valueOf(reactant)
                .multiply(BigInteger.valueOf(produced))
                .multiply(BigInteger.valueOf(output));
        BigInteger denominator = BigInteger.valueOf(source)
                .multiply(BigInteger.valueOf(consumed))
                .multiply(BigInteger.valueOf(waste));
        BigInteger gcd = numerator.gcd(denominator);
        try {
            return new long[] {
                    denominator.divide(gcd).longValueExact(),
                    numerator.divide(gcd).longValueExact()
            };
        } catch (ArithmeticException ignored) {
            return null;
        }
    }

    /**
     * Only a non-empty item or fluid stack with a positive amount becomes a GenericStack, and the
     * stack's own count is ignored in favour of amount; anything else gives null.
     */
    public static GenericStack generic(Object value, long amount) {
        AEKey key = value instanceof ItemStack item && !item.isEmpty() ? AEItemKey.of(item) :
                value instanceof FluidStack fluid && !fluid.isEmpty() ? AEFluidKey.of(fluid) : null;
        return key == null || amount <= 0L ? null : new GenericStack(key, amount);
    }

    /**
     * Inverse of generic. The amount must lie in 1..Integer.MAX_VALUE because the stacks take an
     * int size, and keys other than item or fluid keys give null.
     */
    public static Object stack(AEKey key, long amount) {
        if (amount <= 0L || amount > Integer.MAX_VALUE)
            return null;
        return key instanceof AEItemKey item ? item.toStack((int) amount) :
                key instanceof AEFluidKey fluid ? fluid.toStack((int) amount) : null;
    }

    /**
     * Only public zero-argument methods count, including inherited ones.
     */
    private static boolean has(Object target, String name) {
        return Arrays.stream(target.getClass().getMethods())
                .anyMatch(method -> method.getName().equals(name) && method.getParameterCount() == 0);
    }

    /**
     * Looks the method up on the IMapping interface rather than on the object's class, so the call
     * goes through the public interface whatever the implementing class is.
     */
    private static Object mapping(Object target, String name) throws ReflectiveOperationException {
        return Class.forName(API + "IMapping").getMethod(name).invoke(target);
    }

    private static long number(Object target, String name) throws ReflectiveOperationException {
        return ((Number) mapping(target, name)).longValue();
    }

    /**
     * Lets isInstance accept boxed Integer and Long arguments for int and long parameters;
     * parameters of any other primitive type never match.
     */
    private static Class<?> boxed(Class<?> type) {
        return type == int.class ? Integer.class : type == long.class ? Long.class : type;
    }

    /**
     * Invokes the first public method found whose name and argument count match and whose
     * parameter types accept every argument. A Class target means a static call with a null
     * receiver. Methods declared in non-public classes are skipped, because invoking them
     * reflectively raises IllegalAccessException. When nothing matches, it throws
     * NoSuchMethodException, which callers treat as a failed read.
     */
    private static Object call(Object target, String name, Object... args)
            throws ReflectiveOperationException {
        Class<?> type = target instanceof Class<?> cls ? cls : target.getClass();
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length ||
                    !Modifier.isPublic(method.getDeclaringClass().getModifiers()))
                continue;
            boolean matches = true;
            for (int i = 0; i < args.length; i++) {
                if (!boxed(method.getParameterTypes()[i]).isInstance(args[i])) {
                    matches = false;
                }
            }
            if (matches)
                return method.invoke(target instanceof Class ? null : target, args);
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * Cache record; manager and loaded are kept only for the identity comparison in entries.
     */
    private record Snapshot(long generation,
            Object manager,
            Object loaded,
            List<Entry> entries) {
    }
}
