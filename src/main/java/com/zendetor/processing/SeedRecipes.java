/*
 * Builds the altar seed recipe list for a level, but only when mysticalagriculture is loaded. Each
 * altar addition from the machine processing catalog becomes a single-row shapeless recipe. These
 * are joined by the recipes from `MysticalSeedRecipes` that the catalog allows. The list is cached
 * per recipe manager and rebuilt when that manager's recipe collection changes identity, and
 * `invalidate` drops every cache. Both public methods are synchronized, so cache reads and
 * rebuilds do not interleave.
 */
package com.zendetor.processing;

import com.zendetor.integration.MysticalSeedRecipes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/** Collects the altar seed recipes, cached per recipe manager. */
public final class SeedRecipes {
    // Weak keys let replaced recipe managers be collected.
    private static final WeakHashMap<RecipeManager, Cache> CACHES = new WeakHashMap<>();

    private SeedRecipes() {}

    public static synchronized void invalidate() {
        // Forces the next `get` call for every manager to rebuild its list.
        CACHES.clear();
    }

    public static synchronized List<SeedRecipe> get(Level level) {
        if (!ModList.get().isLoaded("mysticalagriculture")) return List.of();
        var manager = level.getRecipeManager();
        var loaded = manager.getRecipes();
        var cache = CACHES.get(manager);
        // Compared by reference: the cache is treated as stale whenever `getRecipes()` returns a
        // different collection object.
        if (cache == null || cache.loaded != loaded) {
            var catalog = MachineProcessingRecipes.forMachine(level, "altar");
            var recipes = new ArrayList<SeedRecipe>();
            for (var addition : catalog.additions()) {
                var rule = addition.value();
                var ingredients = rule.itemInputs();
                var list = NonNullList.<Ingredient>create();
                list.addAll(ingredients);
                // A shapeless recipe matches ingredients without regard to position, so the
                // single-row layout only affects display and remainder mapping.
                var source = new ShapelessRecipe("", CraftingBookCategory.MISC,
                        rule.getResultItem(level.registryAccess()),
                        list);
                // This intermediate recipe only supplies the default quantities and display cells
                // for a 1-by-n grid; those cells equal each ingredient's index for any n, so at
                // most nine are shown.
                var recipe = new SeedRecipe(addition.id(), source, ingredients, ingredients.size(), 1);
                recipes.add(new SeedRecipe(recipe.id(), source, ingredients,
                        recipe.width(), recipe.height(), recipe.quantities(),
                        recipe.displayCells(), rule.energy() < 0 ? InfusionTiming.AE_PER_CRAFT : rule.energy()));
            }
            for (var recipe : MysticalSeedRecipes.read(level)) {
                // Mod recipes the catalog does not allow are left out. For allowed ones,
                // `catalog.energy` receives the recipe's own energy together with its ID.
                if (catalog.allows(recipe.id())) recipes.add(new SeedRecipe(
                        recipe.id(), recipe.source(), recipe.ingredients(),
                        recipe.width(), recipe.height(), recipe.quantities(),
                        recipe.displayCells(), catalog.energy(recipe.id(), recipe.energy())));
            }
            // The stored list is unmodifiable, so callers share it without copying.
            cache = new Cache(loaded, List.copyOf(recipes));
            CACHES.put(manager, cache);
        }
        return cache.recipes;
    }

    private record Cache(Collection<RecipeHolder<?>> loaded, List<SeedRecipe> recipes) {}
}
