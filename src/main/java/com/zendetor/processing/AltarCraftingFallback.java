/*
 * Rewrites one shaped recipe in a RecipeManager so that each grid cell holding exactly the crystal
 * item asks for the essence item instead, then reinstalls the whole recipe list with only that
 * entry swapped. apply returns early and changes nothing unless four things hold: the recipe
 * exists as a plain ShapedRecipe, both items are registered, some cell uses the crystal, and no
 * other crafting recipe produces it. The rebuilt pattern gives each non-empty cell its own key
 * letter, so every ingredient keeps its grid position.
 */
package com.zendetor.processing;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.ItemLike;

/**
 * Replaces the infusion crystal in the shaped altar recipe with the essence
 * item. Skipped when another non-special crafting recipe produces the crystal.
 */
public final class AltarCraftingFallback {
    private static final ResourceLocation ALTAR = ResourceLocation.parse("ae2mm:ae_infusion_pedesta");
    private static final ResourceLocation CRYSTAL = ResourceLocation.parse("mysticalagriculture:infusion_crystal");
    private static final ResourceLocation ESSENCE = ResourceLocation.parse("mysticalagriculture:inferium_essence");

    private AltarCraftingFallback() {
    }

    public static void apply(RecipeManager manager, HolderLookup.Provider registries) {
        RecipeHolder<?> altar = manager.byKey(ALTAR).orElse(null);
        // The exact class comparison excludes subclasses, because the replacement is always built
        // as a plain ShapedRecipe.
        if (altar == null || altar.value().getClass() != ShapedRecipe.class) {
            return;
        }

        Item crystal = BuiltInRegistries.ITEM.get(CRYSTAL);
        Item essence = BuiltInRegistries.ITEM.get(ESSENCE);
        // An unregistered id resolves to air in the item registry, so this check catches a missing
        // item.
        if (crystal == Items.AIR || essence == Items.AIR) {
            return;
        }

        ShapedRecipe recipe = (ShapedRecipe) altar.value();
        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        // A cell counts as crystal only if it is a non-custom ingredient with exactly one stack,
        // and that stack is the crystal; tag or multi-item ingredients that merely include it are
        // kept.
        boolean usesCrystal = ingredients.stream().anyMatch(ingredient -> {
            ItemStack[] items = ingredient.getItems();
            return !ingredient.isCustom() && items.length == 1 && items[0].is(crystal);
        });
        if (!usesCrystal) {
            return;
        }

        for (RecipeHolder<CraftingRecipe> other : manager.getAllRecipesFor(RecipeType.CRAFTING)) {
            // The altar itself and special (dynamic) recipes are ignored; any other crafting
            // recipe whose result is the crystal leaves the altar recipe unchanged.
            if (other.id().equals(ALTAR) || other.value().isSpecial()) {
                continue;
            }
            ItemStack result = other.value().getResultItem(registries);
            if (result != null && result.is(crystal)) {
                return;
            }
        }

        LinkedHashMap<Character, Ingredient> keys = new LinkedHashMap<>();
        ArrayList<String> rows = new ArrayList<>();
        int width = recipe.getWidth();
        for (int y = 0; y < recipe.getHeight(); y++) {
            StringBuilder row = new StringBuilder(width);
            for (int x = 0; x < width; x++) {
                // Ingredients are stored row-major: with width 3, cell x=1, y=2 is index 7.
                int index = y * width + x;
                Ingredient ingredient = ingredients.get(index);
                if (ingredient.isEmpty()) {
                    row.append(' ');
                    continue;
                }
                // Using 'A' plus the cell index gives every cell a distinct letter (a 3x3 grid
                // uses A through I), and no letter can be a space, which marks empty cells.
                char key = (char) ('A' + index);
                ItemStack[] items = ingredient.getItems();
                boolean isCrystal = !ingredient.isCustom() && items.length == 1 && items[0].is(crystal);
                keys.put(key, isCrystal ? Ingredient.of(new ItemLike[] { essence }) : ingredient);
                row.append(key);
            }
            rows.add(row.toString());
        }

        ShapedRecipe replacement = new ShapedRecipe(
                recipe.getGroup(),
                recipe.category(),
                ShapedRecipePattern.of(keys, rows),
                recipe.getResultItem(registries).copy(),
                recipe.showNotification());

        // replaceRecipes rebuilds the manager from the given list, so every existing holder is
        // passed back in and only the altar id gets the new recipe.
        ArrayList<RecipeHolder<?>> all = new ArrayList<>(manager.getRecipes().size());
        for (RecipeHolder<?> entry : manager.getRecipes()) {
            all.add(entry.id().equals(ALTAR) ? new RecipeHolder<Recipe<?>>(ALTAR, replacement) : entry);
        }
        manager.replaceRecipes(all);
    }
}
