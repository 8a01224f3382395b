/*
 * Builds a per-RecipeManager catalog of Immersive Engineering processing recipes and matches AE2
 * processing patterns against it, using only reflection so the mod can be absent. entries() reads
 * each recipe category, adapt() turns each recipe holder into inputs (an amount, an acceptance
 * predicate and example stacks) plus product stacks, and addPacking() adds metal press packing
 * routes found through crafting recipes. The catalog is sorted by id and cached until IE's reload
 * count or the manager's recipe collection changes. match() and matchEntry() compare totals and
 * expected products, then solve a max-flow assignment of pattern resources to recipe inputs, which
 * flow() leaves in the residual graph.
 */
package com.zendetor.tower;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;

import com.zendetor.ZendeTor;
import com.zendetor.factory.FactoryAmounts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

/** Immersive Engineering recipe facts adapted by the tower; IE is never a hard dependency. */
public final class TowerRecipes {
    /**
     * Prefix for every IE class looked up by name; when a class or member is missing, the
     * reflective exceptions are caught by the callers.
     */
    private static final String API = "blusunrize.immersiveengineering.api.crafting.";
    /**
     * Each name must have a static RECIPES field (STANDARD_RECIPES for MetalPressRecipe) exposing
     * getRecipes(Level). The same name also picks the branch taken in adapt.
     */
    private static final List<String> TYPES = List.of(
            "SawmillRecipe", "ArcFurnaceRecipe", "CrusherRecipe", "SqueezerRecipe", "BottlingMachineRecipe",
            "MixerRecipe", "FermenterRecipe", "MetalPressRecipe", "BlueprintCraftingRecipe", "RefineryRecipe",
            "CokeOvenRecipe");
    /**
     * Weak keys let the catalog of a discarded RecipeManager be collected; every access happens
     * inside synchronized (CACHE) in entries.
     */
    private static final Map<RecipeManager, Catalog> CACHE = new WeakHashMap<>();
    /**
     * Both the reload count and the identity of the recipe collection captured at build time must
     * still match before the entries are reused.
     */
    private record Catalog(int ieGeneration, Object recipes, List<Entry> entries) {}

    /** One recipe-relative requirement; {@code returned} means the same key is counted back as an output. */
    public record Input(long count, Predicate<AEKey> accepts, List<GenericStack> examples, boolean returned) {}

    /**
     * entry() only builds these with 1 to 64 inputs and at least one product, and the lists are
     * immutable copies.
     */
    public record Entry(ResourceLocation id, List<Input> inputs, List<GenericStack> products) {}
    /**
     * inputs are the pattern's own amounts; outputs are the expected products plus returned inputs
     * and crafting remainders.
     */
    public record Match(Entry entry, Map<AEKey, Long> inputs, Map<AEKey, Long> outputs) {}
    private TowerRecipes() {}

    /**
     * Returns an empty list when there is no level, no mod list, IE is not loaded, or the level
     * has no recipe manager.
     */
    public static List<Entry> entries(Level level) {
        if (level == null || ModList.get() == null || !ModList.get().isLoaded("immersiveengineering")) return List.of();
        var manager = level.getRecipeManager(); if (manager == null) return List.of();
        synchronized (CACHE) {
            try {
                // If CachedRecipeList or its getReloadCount method can't be found, the outer catch
                // returns an empty list and nothing is cached.
                int generation = (Integer) Class.forName(API + "cache.CachedRecipeList").getMethod("getReloadCount").invoke(null);
                var cached = CACHE.get(manager); var recipes = manager.getRecipes();
                // The collection is compared with ==, so a manager that swaps in a new recipe
                // collection forces a rebuild even at the same reload count.
                if (cached != null && cached.ieGeneration() == generation && cached.recipes() == recipes) return cached.entries();
                var entries = new ArrayList<Entry>();
                // The try sits around each category, so a category that fails is logged and
                // skipped while the others are still read.
                for (String name : TYPES) try {
                    Class<?> type = Class.forName(API + name);
                    Object cache = type.getField(name.equals("MetalPressRecipe") ? "STANDARD_RECIPES" : "RECIPES").get(null);
                    for (var value : (List<?>) cache.getClass().getMethod("getRecipes", Level.class).invoke(cache, level)) {
                        var holder = (RecipeHolder<?>) value;
                        // A recipe that fails to adapt is logged and skipped on its own; adapt
                        // returning null drops it silently.
                        try { var entry = adapt(name, holder); if (entry != null) entries.add(entry); }
                        catch (ReflectiveOperationException | RuntimeException failure) { ZendeTor.LOGGER.warn("Skipping unsupported Immersive Tower recipe {}", holder.id(), failure); }
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) { ZendeTor.LOGGER.warn("Cannot read Immersive Tower recipe category {}", name, failure); }
                // Runs after the categories so its seen set already holds every press recipe id
                // listed there.
                addPacking(level, entries);
                // Sorting by id string fixes the order, and since match returns the first matching
                // entry, that order decides which recipe wins.
                var immutable = entries.stream().sorted(Comparator.comparing(entry -> entry.id().toString())).toList();
                // Only a fully built catalog is stored, keyed by the manager.
                CACHE.put(manager, new Catalog(generation, recipes, immutable));
                return immutable;
            } catch (ReflectiveOperationException | LinkageError unavailable) { return List.of(); }
        }
    }

    // Derives packing and unpacking press routes from crafting recipes with 1, 4 or 9 ingredients,
    // asking MetalPressRecipe#findRecipe for the matching mold recipe.
    private static void addPacking(Level level, List<Entry> entries) {
        var items = BuiltInRegistries.ITEM;
        try {
            var findRecipe = Class.forName(API + "MetalPressRecipe").getMethod("findRecipe", ItemStack.class, ItemStack.class, Level.class);
            // seen stops a press recipe already in the catalog, or one found again through another
            // crafting recipe, from being added twice.
            var seen = new HashSet<ResourceLocation>(); entries.forEach(entry -> seen.add(entry.id()));
            for (var holder : level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
                var crafting = holder.value();
                if (crafting.isSpecial()) continue;
                // Empty slots are dropped so a shaped grid counts only filled slots; nine filled
                // slots of one item give size 9 and the packing_9 mold.
                List<Ingredient> ingredients = crafting.getIngredients().stream().filter(ingredient -> !ingredient.isEmpty()).toList();
                String kind = switch (ingredients.size()) { case 1 -> "unpacking"; case 4 -> "packing_4"; case 9 -> "packing_9"; default -> ""; };
                if (kind.isEmpty()) continue;
                // A crafting recipe whose mold item isn't registered is skipped.
                var mold = items.getOptional(ResourceLocation.parse("immersiveengineering:mold_" + kind)).orElse(null); if (mold == null) continue;
                // Try each candidate of the first ingredient that every other ingredient also accepts.
                for (var input : ingredients.getFirst().getItems()) {
                    if (input.isEmpty() || ingredients.stream().anyMatch(ingredient -> !ingredient.test(input))) continue;
                    // The candidate is sized to the ingredient count, e.g. 4 copies with the
                    // packing_4 mold, so the lookup sees the stack the press would take.
                    var found = findRecipe.invoke(null, input.copyWithCount(ingredients.size()), new ItemStack(mold), level);
                    // A null or non-holder result is ignored, as is an id already seen.
                    if (found instanceof RecipeHolder<?> packing && seen.add(packing.id())) {
                        var entry = adapt("MetalPressRecipe", packing);
                        if (entry != null) entries.add(entry);
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) { ZendeTor.LOGGER.warn("Cannot enumerate dynamic Immersive Tower packing recipes", failure); }
    }

    /**
     * Returns null to leave a recipe out: ids whose path contains "potion" and arc furnace
     * recycling recipes. Reflective failures are thrown to entries, which logs and skips the
     * recipe.
     */
    static Entry adapt(String name, RecipeHolder<?> holder) throws ReflectiveOperationException {
        var recipe = holder.value();
        if (holder.id().getPath().contains("potion")) return null;
        if (name.equals("ArcFurnaceRecipe")) {
            // Walks the superclass chain so subclasses of ArcRecyclingRecipe are excluded too.
            for (Class<?> type = recipe.getClass(); type != null; type = type.getSuperclass()) if (type.getName().equals(API + "ArcRecyclingRecipe")) return null;
            if ("Recycling".equalsIgnoreCase((String) field(recipe, "specialRecipeType"))) return null;
        }
        var inputs = new ArrayList<Input>(); var products = new ArrayList<GenericStack>();
        // Coke oven recipes expose one input field and an integer creosote amount instead of the
        // list accessors used below.
        if (name.equals("CokeOvenRecipe")) {
            Object stack = field(recipe, "input");
            itemInput(inputs, (Ingredient) call(stack, "getBaseIngredient"), (Integer) call(stack, "getCount"), false);
            products.addAll(outputs(field(recipe, "output")));
            int creosote = (Integer) field(recipe, "creosoteOutput");
            if (creosote > 0) {
                var fluid = BuiltInRegistries.FLUID.getOptional(ResourceLocation.parse("immersiveengineering:creosote")).orElse(null);
                if (fluid == null) return null; // The creosote output can't be represented, so the recipe is skipped.
                products.add(new GenericStack(AEFluidKey.of(fluid), creosote));
            }
            return entry(holder.id(), inputs, products);
        }
        // Null stacks are skipped; each other stack becomes a consumed input with its own count.
        for (Object stack : list(call(recipe, "getItemInputs"))) {
            if (stack == null) continue;
            itemInput(inputs, (Ingredient) call(stack, "getBaseIngredient"), (Integer) call(stack, "getCount"), false);
        }
        for (Object value : list(call(recipe, "getFluidInputs"))) {
            // Fluid inputs that are not SizedFluidIngredient are ignored.
            if (!(value instanceof SizedFluidIngredient fluid)) continue;
            var examples = Arrays.stream(fluid.getFluids()).filter(stack -> !stack.isEmpty()).map(stack -> new GenericStack(AEFluidKey.of(stack), fluid.amount())).toList();
            // The predicate tests the fluid at the recipe amount, so only the fluid type decides
            // acceptance, not the amount held in the key.
            inputs.add(new Input(fluid.amount(), key -> key instanceof AEFluidKey fluidKey && fluid.test(fluidKey.toStack(fluid.amount())), examples, false));
        }
        // Each category keeps its item outputs in differently named members; the default branch
        // covers the categories that have getItemOutputs.
        switch (name) {
            case "SawmillRecipe" -> {
                // Fall back to the single input field when no item inputs are listed.
                if (inputs.isEmpty()) itemInput(inputs, (Ingredient) field(recipe, "input"), 1, false);
                products.addAll(outputs(field(recipe, "output")));
                // Stripping and secondary outputs are counted as products at their full stack
                // counts.
                products.addAll(outputs(field(recipe, "secondaryStripping")));
                products.addAll(outputs(field(recipe, "secondaryOutputs")));
            }
            case "ArcFurnaceRecipe" -> {
                products.addAll(outputs(call(recipe, "getBaseOutputs")));
                products.addAll(outputs(field(recipe, "slag")));
                // addChance takes each secondary's stack at full count; no chance value is read.
                addChance(products, (List<?>) field(recipe, "secondaryOutputs"));
            }
            case "CrusherRecipe" -> {
                if (inputs.isEmpty()) itemInput(inputs, (Ingredient) field(recipe, "input"), 1, false);
                products.addAll(outputs(field(recipe, "output"))); addChance(products, (List<?>) field(recipe, "secondaryOutputs"));
            }
            default -> products.addAll(outputs(call(recipe, "getItemOutputs")));
        }
        // Appended for every category that reaches here; a category without getFluidOutputs throws
        // NoSuchMethodException and the recipe is skipped.
        products.addAll(outputs(call(recipe, "getFluidOutputs")));
        if (name.equals("MetalPressRecipe")) {
            Item mold = (Item) field(recipe, "mold");
            // The mold is marked returned, so matchEntry counts it back as an output.
            itemInput(inputs, Ingredient.of(mold), 1, true);
        }
        if (name.equals("RefineryRecipe")) {
            Ingredient catalyst = (Ingredient) field(recipe, "catalyst");
            // An empty catalyst adds no input.
            if (!catalyst.isEmpty()) itemInput(inputs, catalyst, 1, true);
        }
        if (name.equals("BlueprintCraftingRecipe")) {
            // The template blueprint comes from the static getTypedBlueprint for the recipe's
            // blueprintCategory; a key is accepted only if it has the same item and the same
            // BLUEPRINT_TYPE component value.
            var template = (ItemStack) recipe.getClass().getMethod("getTypedBlueprint", String.class).invoke(null, field(recipe, "blueprintCategory"));
            // An empty template yields a null key, and the recipe is dropped.
            var exact = AEItemKey.of(template); if (exact == null) return null;
            DataComponentType<?> category = ((Supplier<DataComponentType<?>>) Class.forName("blusunrize.immersiveengineering.api.IEApiDataComponents").getField("BLUEPRINT_TYPE").get(null)).get();
            Object required = template.get(category);
            inputs.add(new Input(1, key -> key instanceof AEItemKey item && item.is(template.getItem()) && Objects.equals(required, item.toStack().get(category)), List.of(new GenericStack(exact, 1)), true));
        }
        return entry(holder.id(), inputs, products);
    }

    /**
     * Rejects recipes with no inputs, more than 64 inputs, no products, a non-positive input
     * count, an input with no example stacks, or any potion-like example or product.
     */
    private static Entry entry(ResourceLocation id, List<Input> inputs, List<GenericStack> products) {
        if (inputs.isEmpty() || inputs.size() > 64 || products.isEmpty() || inputs.stream().anyMatch(input -> input.count() <= 0 || input.examples().isEmpty()
                || input.examples().stream().anyMatch(example -> potion(example.what()))) || products.stream().anyMatch(output -> potion(output.what()))) return null;
        return new Entry(id, List.copyOf(inputs), List.copyOf(products));
    }

    /**
     * Items count as potions by the potion contents component or by being a potion, splash potion,
     * lingering potion or tipped arrow.
     */
    private static boolean potion(AEKey key) {
        if (key instanceof AEItemKey item) {
            ItemStack stack = item.toStack();
            return stack.has(DataComponents.POTION_CONTENTS) || stack.is(Items.POTION)
                    || stack.is(Items.SPLASH_POTION) || stack.is(Items.LINGERING_POTION) || stack.is(Items.TIPPED_ARROW);
        }
        // Fluid and other non-item keys are judged only by whether their id path contains
        // "potion".
        return key.getId().getPath().contains("potion");
    }

    private static void addChance(List<GenericStack> products, List<?> chances) throws ReflectiveOperationException {
        for (Object chance : chances) products.addAll(outputs(call(chance, "stack")));
    }

    /**
     * Examples carry the required count; the predicate accepts any item key whose stack passes the
     * ingredient test.
     */
    private static void itemInput(List<Input> inputs, Ingredient ingredient, int count, boolean returned) {
        var examples = Arrays.stream(ingredient.getItems()).filter(stack -> !stack.isEmpty()).map(stack -> new GenericStack(AEItemKey.of(stack), count)).toList(); inputs.add(new Input(count, key -> key instanceof AEItemKey item && ingredient.test(item.toStack()), examples, returned));
    }
    /**
     * Anything that isn't a List, null included, is read as no values.
     */
    private static List<?> list(Object value) { return value instanceof List<?> values ? values : List.of(); }
    /**
     * getField and getMethod reach only public members, so a non-public name throws and the recipe
     * is skipped.
     */
    private static Object field(Object object, String name) throws ReflectiveOperationException { return object.getClass().getField(name).get(object); }
    private static Object call(Object object, String name) throws ReflectiveOperationException { return object.getClass().getMethod(name).invoke(object); }

    /**
     * Unwraps item stacks, fluid stacks and nested lists recursively; empty stacks add nothing.
     */
    private static List<GenericStack> outputs(Object value) throws ReflectiveOperationException {
        if (value == null) return List.of();
        if (value instanceof ItemStack stack) return stack.isEmpty() ? List.of() : List.of(new GenericStack(AEItemKey.of(stack), stack.getCount()));
        if (value instanceof FluidStack stack) return stack.isEmpty() ? List.of() : List.of(new GenericStack(AEFluidKey.of(stack), stack.getAmount()));
        if (value instanceof List<?> list) { var output = new ArrayList<GenericStack>(); for (Object element : list) output.addAll(outputs(element)); return output; }
        // Any other value is unwrapped through a public no-argument get(), and a value without one
        // throws NoSuchMethodException.
        return outputs(call(value, "get"));
    }

    /** Returns the first catalog entry that matches the processing pattern, or null. */
    static Match match(List<Entry> catalog, IPatternDetails pattern) {
        // Only AEProcessingPattern patterns are considered.
        if (catalog.isEmpty() || !(pattern instanceof AEProcessingPattern processing)) return null;
        try {
            var inputs = FactoryAmounts.of(processing.getSparseInputs()); var outputs = FactoryAmounts.of(processing.getOutputs());
            // Patterns with more than 64 distinct inputs, no inputs, no outputs or any potion-like
            // input are rejected before entries are tried.
            if (inputs.size() > 64 || inputs.isEmpty() || outputs.isEmpty() || inputs.keySet().stream().anyMatch(TowerRecipes::potion)) return null;
            // Entries are tried in catalog order, and the first that matches is returned.
            for (var entry : catalog) { var match = matchEntry(entry, inputs, outputs); if (match != null) return match; }
            return null;
        } catch (ArithmeticException | IllegalArgumentException overflow) { return null; }
    }

    /**
     * Example: entry inputs A (2, accepts iron or gold) and B (1, a returned mold); pattern gives
     * iron 2 and mold 1, so required = supplied = 3. The flow sends 2 through iron→A and 1 through
     * mold→B, totalling 3, and the mold's reverse edge adds 1 mold to the outputs.
     */
    static Match matchEntry(Entry entry, Map<AEKey, Long> inputs, Map<AEKey, Long> outputs) {
        var resources = List.copyOf(inputs.keySet()); long required = entry.inputs().stream().mapToLong(Input::count).sum(); long supplied = 0;
        for (var resource : resources) supplied = Math.addExact(supplied, inputs.get(resource));
        // Totals must be equal, so a pattern with spare or missing units fails before any graph is
        // built.
        if (supplied != required) return null;
        var expected = FactoryAmounts.of(entry.products());
        // Every expected product must appear in the pattern's outputs at least at its recipe
        // amount.
        if (expected.isEmpty() || expected.entrySet().stream().anyMatch(product -> outputs.getOrDefault(product.getKey(), 0L) < product.getValue())) return null;
        // Nodes 0 to resourceCount-1 are pattern resources, the next recipeCount nodes are recipe
        // inputs, then source and sink.
        var recipes = entry.inputs(); int resourceCount = resources.size(), recipeCount = recipes.size(); int source = resourceCount + recipeCount, sink = source + 1;
        long[][] graph = new long[sink + 1][sink + 1];
        // Source capacity to each resource is the amount the pattern supplies of it.
        for (int index = 0; index < resourceCount; index++) graph[source][index] = inputs.get(resources.get(index));
        for (int index = 0; index < recipeCount; index++) {
            var recipeInput = recipes.get(index); graph[resourceCount + index][sink] = recipeInput.count();
            // Each resource-to-input edge is capped at the input's count, so one resource can feed
            // several inputs but never overfill one.
            for (int resourceIndex = 0; resourceIndex < resourceCount; resourceIndex++) if (recipeInput.accepts().test(resources.get(resourceIndex))) graph[resourceIndex][resourceCount + index] = recipeInput.count();
        }
        // Because supplied equals required, a flow of required means every unit is assigned and
        // every recipe input is filled exactly.
        if (flow(graph, source, sink) != required) return null;
        var actualOutputs = new LinkedHashMap<>(expected);
        // Reverse residual edges hold the assigned amounts; returned inputs and crafting remainders add to the outputs.
        for (int recipeIndex = 0; recipeIndex < recipeCount; recipeIndex++) for (int resourceIndex = 0; resourceIndex < resourceCount; resourceIndex++) {
            long used = graph[resourceCount + recipeIndex][resourceIndex]; if (used == 0) continue; var key = resources.get(resourceIndex);
            if (recipes.get(recipeIndex).returned()) actualOutputs.merge(key, used, Math::addExact);
            else if (key instanceof AEItemKey item) {
                // The remainder is scaled by the units used, e.g. 3 units whose remainder has
                // count 1 add 3 of that item.
                var remainder = item.toStack().getCraftingRemainingItem();
                if (!remainder.isEmpty()) actualOutputs.merge(AEItemKey.of(remainder), Math.multiplyExact(used, remainder.getCount()), Math::addExact);
            }
        }
        // Every declared pattern output must be covered by the actual outputs.
        for (var output : outputs.entrySet()) if (output.getValue() > actualOutputs.getOrDefault(output.getKey(), 0L)) return null;
        // Both maps are copied so later changes to the caller's maps don't reach the match.
        return new Match(entry, Map.copyOf(inputs), Map.copyOf(actualOutputs));
    }

    // Breadth-first augmenting-path max flow; the graph is left holding residual capacities.
    private static long flow(long[][] graph, int source, int sink) {
        long result = 0; var parent = new int[graph.length];
        while (true) {
            // parent[source] = source marks the source as visited so the search never re-enters
            // it.
            Arrays.fill(parent, -1); parent[source] = source; var queue = new ArrayDeque<Integer>(); queue.add(source);
            // Breadth-first search over the adjacency matrix, following only edges with remaining
            // capacity, stopping once the sink is reached.
            while (!queue.isEmpty() && parent[sink] == -1) { int node = queue.removeFirst(); for (int next = 0; next < graph.length; next++) if (parent[next] == -1 && graph[node][next] > 0) { parent[next] = node; queue.addLast(next); } }
            if (parent[sink] == -1) return result;
            long amount = Long.MAX_VALUE;
            // The path's smallest residual capacity is the amount it can carry.
            for (int node = sink; node != source; node = parent[node]) amount = Math.min(amount, graph[parent[node]][node]);
            // Adding to the reverse edge records the pushed amount; matchEntry reads these
            // recipe-to-resource edges, which start at zero, as assigned units.
            for (int node = sink; node != source; node = parent[node]) { graph[parent[node]][node] -= amount; graph[node][parent[node]] += amount; }
            result += amount;
        }
    }
}
