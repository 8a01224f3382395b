// Stand-in for Mystical Agriculture's IAwakeningRecipe: altar ingredient, eight pedestal ingredients and four essence stacks.
package com.blakebr0.mysticalagriculture.api.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

public interface IAwakeningRecipe extends Recipe<CraftingInput> {
    Ingredient getAltarIngredient();

    List<ItemStack> getEssences();
}
