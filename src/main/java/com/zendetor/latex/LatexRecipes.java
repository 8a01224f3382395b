/*
 * Builds the per-level list of log-to-latex extraction recipes and the single rubber recipe for
 * the latex machine. Both come from two sources: machine-processing additions, and recipe data
 * read by reflection from another mod's classes. Those sources are merged under the machine's
 * allow and energy rules from `MachineProcessingRecipes`. Results are cached per `Level` in weak
 * maps. An entry is reused only while the level's recipe manager and its recipe collection are the
 * same objects that were cached. `invalidate()` drops every entry. `find` returns the first match
 * in list order, so the order `all()` and `decode` build decides which recipe wins.
 */
package com.zendetor.latex;

import appeng.api.stacks.GenericStack;

import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;

public final class LatexRecipes {
    /**
     * One extraction rule: a log matching `input` yields `amount` of latex. `fallback` marks a
     * default recipe, and `decode` sorts those after the specific ones.
     */
    public record Extraction(ResourceLocation id, Ingredient input, int amount,
                             boolean fallback, double energy) {
        public Extraction(ResourceLocation id, Ingredient input, int amount, boolean fallback) {
            // Uses the machine's default energy cost.
            this(id, input, amount, fallback, LatexProcessor.COST);
        }

        /**
         * A stack must be in the logs tag as well as match the ingredient, so a non-log item is
         * rejected even when the ingredient accepts it.
         */
        public boolean matches(ItemStack stack) {
            return stack.is(ItemTags.LOGS) && this.input.test(stack);
        }
    }
    public record Rubber(ResourceLocation id, int latex, int water, ItemStack result, double energy) {
        public Rubber(int latex, int water, ItemStack result) {
            this(RUBBER, latex, water, result, LatexProcessor.COST);
        }

        /**
         * Copies the result stack so later changes to the caller's stack cannot alter the recipe.
         */
        public Rubber {
            result = result.copy();
        }
    }

    public static final ResourceLocation LATEX = ResourceLocation.parse("industrialforegoing:latex");
    public static final ResourceLocation RUBBER = ResourceLocation.parse("ae2mm:latex/rubber");
    /**
     * `manager` and `loaded` are compared by reference to decide whether the cached entry is still
     * current.
     */
    private record Cache(RecipeManager manager, Object loaded, List<Extraction> recipes) {}
    private record RubberCache(RecipeManager manager, Object loaded, Rubber recipe) {}
    /**
     * Weak keys let an entry go once its `Level` is no longer referenced elsewhere.
     */
    private static final Map<Level, Cache> CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Level, RubberCache> RUBBER_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static void invalidate() {
        CACHE.clear();
        RUBBER_CACHE.clear();
    }

    public static List<Extraction> all(Level level) {
        // A null level or the absent mod gives an immutable empty list, and that result is not
        // cached.
        if (level == null || !ModList.get().isLoaded("industrialforegoing")) return List.of();
        Cache cache = CACHE.get(level);
        RecipeManager manager = level.getRecipeManager();
        Collection<? extends RecipeHolder<?>> loaded = manager.getRecipes();
        // A cache hit needs both the same manager and the same recipe collection object; any
        // change to either rebuilds the list.
        if (cache != null && cache.manager == manager && cache.loaded == loaded) {
            return cache.recipes;
        }

        MachineProcessingRecipes.Catalog rules = MachineProcessingRecipes.forMachine(level, "latex");
        var recipes = new ArrayList<Extraction>();
        for (RecipeHolder<MachineProcessingRecipe> holder : rules.additions()) {
            var recipe = holder.value();
            // Only additions with an empty operation are extractions; "rubber" additions are
            // handled by `resolveRubber`. The first input and first output are used, and the
            // output amount is cast without the 2,000 scaling that `decode` applies. A negative
            // energy selects the default cost.
            if (recipe.operation().isEmpty()) {
                recipes.add(new Extraction(
                        holder.id(),
                        MachineProcessingRecipe.ingredient(recipe.inputs().getFirst()),
                        (int) recipe.outputs().getFirst().amount(),
                        false,
                        recipe.energy() < 0 ? LatexProcessor.COST : recipe.energy()));
            }
        }

        // Reflected recipes come after the additions and are kept only if the rules allow their
        // id. Their energy is passed through the rules with the recipe's own value as the default.
        for (Extraction recipe : decode(loaded)) {
            if (rules.allows(recipe.id())) {
                recipes.add(new Extraction(recipe.id(), recipe.input(), recipe.amount(),
                        recipe.fallback(), rules.energy(recipe.id(), recipe.energy())));
            }
        }
        // The cached and returned list is immutable, so callers share one instance safely.
        List<Extraction> result = List.copyOf(recipes);
        CACHE.put(level, new Cache(manager, loaded, result));
        return result;
    }

    /**
     * Reads the public `output`, `input` and `defaultRecipe` fields of each matching recipe by
     * reflection. A recipe whose fields cannot be read is skipped silently rather than failing the
     * whole list.
     */
    public static List<Extraction> decode(Collection<? extends RecipeHolder<?>> loaded) {
        var result = new ArrayList<Extraction>();
        for (RecipeHolder<?> holder : loaded) {
            Object recipe = holder.value();
            // Matching on the class name avoids a compile-time dependency on the other mod.
            if (!recipe.getClass().getName().equals("com.buuz135.industrial.recipe.FluidExtractorRecipe")) {
                continue;
            }
            try {
                FluidStack output = (FluidStack) recipe.getClass().getField("output").get(recipe);
                Ingredient input = (Ingredient) recipe.getClass().getField("input").get(recipe);
                boolean fallback = recipe.getClass().getField("defaultRecipe").getBoolean(recipe);

                // The amount limit keeps the scaled amount within int range.
                if (!output.isEmpty()
                        && BuiltInRegistries.FLUID.getKey(output.getFluid()).equals(LATEX)
                        && !input.isEmpty()
                        && !input.hasNoItems()
                        && output.getAmount() <= Integer.MAX_VALUE / 2_000) {
                    // Example: an output of 5 becomes 10,000. The largest accepted output is
                    // 1,073,741, which gives 2,147,482,000.
                    result.add(new Extraction(holder.id(), input, output.getAmount() * 2_000, fallback));
                }
            } catch (ReflectiveOperationException ignored) {}
        }
        // `false` sorts before `true`, so specific recipes precede defaults. Ties are broken by id
        // text, which makes the order and `find`'s choice deterministic.
        result.sort(Comparator.comparing(Extraction::fallback)
                .thenComparing(r -> r.id.toString()));
        return List.copyOf(result);
    }

    /**
     * Returns the first recipe in list order that matches, or null if none does.
     */
    public static Extraction find(List<Extraction> recipes, ItemStack stack) {
        for (Extraction recipe : recipes) {
            if (recipe.matches(stack)) return recipe;
        }
        return null;
    }

    /**
     * Reflective handles to the processing tile's static amounts, looked up lazily and then
     * reused.
     */
    private static Field rubberLatex, rubberWater;

    /**
     * Reads the native rubber recipe: the two static amounts and the dry rubber item. It returns
     * null when the mod is absent, when either amount is zero or negative, when the item is
     * missing, or when reflection or class loading fails.
     */
    public static Rubber rubber() {
        if (!ModList.get().isLoaded("industrialforegoing")) return null;
        try {
            if (rubberLatex == null || rubberWater == null) {
                Class<?> tile = Class.forName("com.buuz135.industrial.block.core.tile.LatexProcessingUnitTile");
                rubberLatex = tile.getDeclaredField("AMOUNT_LATEX");
                rubberLatex.setAccessible(true);
                rubberWater = tile.getDeclaredField("AMOUNT_WATER");
                rubberWater.setAccessible(true);
            }
            var item = BuiltInRegistries.ITEM
                    .getOptional(ResourceLocation.parse("industrialforegoing:dryrubber"));
            // `getInt(null)` works because both fields are static.
            int latex = rubberLatex.getInt(null), water = rubberWater.getInt(null);
            return latex <= 0 || water <= 0 || item.isEmpty()
                    ? null : new Rubber(latex, water, new ItemStack(item.get()));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * A null level skips the cache entirely. Null results are cached too, so a missing recipe is
     * not recomputed until the manager or its collection changes.
     */
    public static Rubber rubber(Level level) {
        if (level == null) return resolveRubber(null);
        RecipeManager manager = level.getRecipeManager();
        Collection<? extends RecipeHolder<?>> loaded = manager.getRecipes();
        var cached = RUBBER_CACHE.get(level);
        if (cached != null && cached.manager == manager && cached.loaded == loaded) {
            return cached.recipe;
        }
        Rubber recipe = resolveRubber(level);
        RUBBER_CACHE.put(level, new RubberCache(manager, loaded, recipe));
        return recipe;
    }

    /**
     * The first addition with operation "rubber" wins. Latex is its first input whose id is the
     * latex fluid, and water is its first input with any other id. `orElseThrow` throws if either
     * input is missing.
     */
    private static Rubber resolveRubber(Level level) {
        var rules = MachineProcessingRecipes.forMachine(level, "latex");
        for (var holder : rules.additions()) {
            var recipe = holder.value();
            if (!recipe.operation().equals("rubber")) continue;
            int latex = (int) recipe.inputs().stream()
                    .filter(stack -> stack.what().getId().equals(LATEX))
                    .findFirst()
                    .orElseThrow()
                    .amount();
            int water = (int) recipe.inputs().stream()
                    .filter(stack -> !stack.what().getId().equals(LATEX))
                    .findFirst()
                    .orElseThrow()
                    .amount();
            return new Rubber(
                    holder.id(),
                    latex,
                    water,
                    MachineProcessingRecipe.item(recipe.outputs().getFirst()),
                    recipe.energy() < 0 ? LatexProcessor.COST : recipe.energy());
        }
        // With no rubber addition, the native recipe is used only if the rules allow the rubber
        // id. It is rebuilt with that id and the rule-adjusted energy.
        Rubber nativeRubber = rules.allows(RUBBER) ? rubber() : null;
        return nativeRubber == null ? null : new Rubber(
                RUBBER, nativeRubber.latex(), nativeRubber.water(), nativeRubber.result(),
                rules.energy(RUBBER, nativeRubber.energy()));
    }

    private LatexRecipes() {}
}
