// Stand-in for Mekanism's IMekanismRecipeTypeProvider: something that names a Mekanism recipe type.
package mekanism.common.recipe;

import mekanism.api.recipes.MekanismRecipe;

import net.minecraft.world.item.crafting.RecipeInput;

public interface IMekanismRecipeTypeProvider<I extends RecipeInput, R extends MekanismRecipe<I>, C> {
    MekanismRecipeType<I, R, C> getRecipeType();
}
