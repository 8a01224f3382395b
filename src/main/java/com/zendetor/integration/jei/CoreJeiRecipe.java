/*
 * Pairs each crafting core recipe with the result item found in the level's recipe manager, so JEI
 * can display it.
 */
package com.zendetor.integration.jei;

import com.zendetor.fusion.CoreRecipe;
import com.zendetor.fusion.CoreRecipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record CoreJeiRecipe(CoreRecipe source, ItemStack result) {
    public CoreJeiRecipe {
        // Copies the stack so that later changes to the caller's stack do not change the stored
        // result.
        result = result.copy();
    }

    public static List<CoreJeiRecipe> get(Level level) {
        // A null level gives an empty list.
        if (level == null) return List.of();
        var result = new ArrayList<CoreJeiRecipe>();
        for (var recipe : CoreRecipes.get(level))
            level.getRecipeManager().byKey(recipe.id()).ifPresent(holder -> {
                ItemStack item = holder.value().getResultItem(level.registryAccess());
                if (!item.isEmpty()) result.add(new CoreJeiRecipe(recipe, item));
            });
        return List.copyOf(result);
    }
}
