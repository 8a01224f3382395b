// Stand-in for Mystical Agriculture's IInfusionRecipe: an altar (centre) ingredient plus pedestal ingredients.
package com.blakebr0.mysticalagriculture.api.crafting;

import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

public interface IInfusionRecipe extends Recipe<CraftingInput> {
    Ingredient getAltarIngredient();
}
