/*
 * Turns loaded recipes into SeedRecipe entries. Infusion and awakening recipes become altar
 * entries with fixed grid slot layouts. Crafting recipes whose result is a supported seed become
 * grid entries sized from their shape. Altar entries and crafting entries are each sorted by id,
 * altar entries come first, and only those with available ingredients are returned.
 */
package com.zendetor.integration;

import com.zendetor.processing.SeedRecipe;
import com.blakebr0.mysticalagriculture.api.crafting.IAwakeningRecipe;
import com.blakebr0.mysticalagriculture.api.crafting.IInfusionRecipe;
import com.blakebr0.mysticalagriculture.api.crop.Crop;
import com.blakebr0.mysticalagriculture.api.crop.ICropProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.DataComponentIngredient;

/** Reads Mystical Agriculture's infusion, awakening and seed crafting recipes as seed recipes. */
public final class MysticalSeedRecipes {
    // Grid cells around the centre used for each count of non-empty pedestal inputs.
    private static final int[][] RING = {
        {}, {1}, {1, 7}, {3, 1, 5}, {1, 5, 7, 3}, {0, 1, 2, 8, 6},
        {0, 1, 2, 8, 7, 6}, {3, 0, 1, 2, 5, 8, 6}, {0, 1, 2, 5, 8, 7, 6, 3}
    };

    private MysticalSeedRecipes() {
    }

    public static List<SeedRecipe> read(Level level) {
        // Uses the level's recipe manager and registry access.
        return read(level.getRecipeManager().getRecipes(), level.registryAccess());
    }

    public static List<SeedRecipe> read(Collection<RecipeHolder<?>> loaded, HolderLookup.Provider registries) {
        List<SeedRecipe> altarRecipes = new ArrayList<>();
        List<SeedRecipe> craftingRecipes = new ArrayList<>();
        for (RecipeHolder<?> holder : loaded) {
            Recipe<?> recipe = holder.value();
            if (!(recipe instanceof IInfusionRecipe) && !(recipe instanceof IAwakeningRecipe)
                    && !(recipe instanceof CraftingRecipe)) continue;
            ItemStack result = recipe.getResultItem(registries);
            // By operator precedence, a crop-providing result is dropped only when its crop is
            // null or disabled; other items pass.
            if (result == null || result.isEmpty() || result.getItem() instanceof ICropProvider provider
                    && (provider.getCrop() == null || !provider.getCrop().isEnabled())) continue;

            if (recipe instanceof IInfusionRecipe infusion) {
                // An altar ingredient with no matching items makes the recipe unusable, so it is
                // skipped.
                if (infusion.getAltarIngredient().hasNoItems()) continue;
                List<Ingredient> aeInputs = new ArrayList<>();
                aeInputs.add(infusion.getAltarIngredient());
                aeInputs.addAll(infusion.getIngredients());
                ArrayList<Integer> slots = new ArrayList<>();
                // Index 0 of the slot list is the altar ingredient at cell 4.
                slots.add(4);
                int count = (int) infusion.getIngredients().stream().filter(ingredient -> !ingredient.isEmpty()).count();
                int slot = 0;
                // RING only has layouts for 0 to 8 pedestal inputs.
                if (count > 8) continue;
                // Empty ingredients get -1 and take no ring cell. For ingredients A, empty, B the
                // count is 2, giving slots 4, 1, -1, 7.
                for (Ingredient ingredient : infusion.getIngredients()) slots.add(ingredient.isEmpty() ? -1 : RING[count][slot++]);
                altarRecipes.add(new SeedRecipe(holder.id(), infusion, aeInputs, aeInputs.size(), 1,
                        aeInputs.stream().map(ingredient -> ingredient.isEmpty() ? 0 : 1).toList(), slots));
            } else if (recipe instanceof IAwakeningRecipe awakening) {
                if (awakening.getAltarIngredient().hasNoItems()) continue;
                List<Ingredient> aeInputs = new ArrayList<>();
                List<Integer> quantities = new ArrayList<>();
                aeInputs.add(awakening.getAltarIngredient());
                quantities.add(1);
                // The odd-indexed ingredients 1, 3, 5 and 7 become the four pedestal items.
                for (int i = 0; i < 4; i++) {
                    aeInputs.add(awakening.getIngredients().get(i * 2 + 1));
                    quantities.add(1);
                }
                for (ItemStack essence : awakening.getEssences()) {
                    // Essences follow the pedestal items, each with its stack count as quantity.
                    aeInputs.add(DataComponentIngredient.of(true, essence));
                    quantities.add(essence.getCount());
                }
                // Slot positions pair with inputs in order: altar at 4, pedestal items at 1, 5, 7
                // and 3, then essences at 0, 2, 8 and 6.
                altarRecipes.add(new SeedRecipe(holder.id(), awakening, aeInputs, 9, 1, quantities,
                        List.of(4, 1, 5, 7, 3, 0, 2, 8, 6)));
            } else if (recipe instanceof CraftingRecipe crafting && isSupportedSeed(result)) {
                // A shapeless recipe is laid out as one row as wide as its ingredient count.
                int width = crafting instanceof ShapedRecipe shaped ? shaped.getWidth() : crafting.getIngredients().size();
                int height = crafting instanceof ShapedRecipe shaped ? shaped.getHeight() : 1;
                // A zero-sized shape, such as a shapeless recipe with no ingredients, is skipped.
                if (width > 0 && height > 0) craftingRecipes.add(new SeedRecipe(holder.id(), crafting, List.copyOf(crafting.getIngredients()), width, height));
            }
        }

        // Sorting by id string makes the order independent of the order the recipe manager
        // returns.
        altarRecipes.sort(Comparator.comparing(recipe -> recipe.id().toString()));
        craftingRecipes.sort(Comparator.comparing(recipe -> recipe.id().toString()));
        altarRecipes.addAll(craftingRecipes);
        // The availability filter runs after the merge, so both groups keep their sorted order.
        return altarRecipes.stream().filter(SeedRecipe::hasAvailableIngredients).toList();
    }

    private static boolean isSupportedSeed(ItemStack result) {
        // The earlier result check already dropped crop providers whose crop is null or disabled.
        if (result.getItem() instanceof ICropProvider provider) {
            Crop crop = provider.getCrop();
            String namespace = crop.getId().getNamespace();
            int tier = crop.getTier().getValue();
            // Only Mystical Agriculture and Mystical Agradditions crops of tier 1 to 6 qualify,
            // and only when the result is that crop's own seeds item.
            return (namespace.equals("mysticalagriculture") || namespace.equals("mysticalagradditions"))
                    && crop.isEnabled() && tier >= 1 && tier <= 6
                    && result.getItem() == crop.getSeedsItem();
        }
        return false;
    }
}
