// Stand-in for AE2 Lightning Tech's OverloadProcessingRecipeCatalog: the overload recipes a recipe manager holds.
package com.moakiee.ae2lt.machine.overloadfactory.recipe;

import com.moakiee.ae2lt.registry.ModRecipeTypes;

import java.util.Collection;

import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

public class OverloadProcessingRecipeCatalog {
    public static Collection<RecipeHolder<OverloadProcessingRecipe>> recipes(RecipeManager manager) {
        return manager.getAllRecipesFor(ModRecipeTypes.OVERLOAD_PROCESSING_TYPE.get());
    }
}
