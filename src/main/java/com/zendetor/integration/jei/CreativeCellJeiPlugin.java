/*
 * Registers the creative cell JEI category and feeds it a single recipe, the creative cell stack
 * itself, which the category shows in its output slot. TYPE is shared with the category so both
 * refer to the same recipe type.
 */
package com.zendetor.integration.jei;

import appeng.core.definitions.AEItems;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class CreativeCellJeiPlugin implements IModPlugin {
    static final RecipeType<ItemStack> TYPE = RecipeType.create(
            "ae2mm", "creative_me_cell", ItemStack.class);

    @Override
    public ResourceLocation getPluginUid() {
        // The plugin uid differs from the recipe type id, which ends in creative_me_cell.
        return ResourceLocation.parse("ae2mm:creative_me_cell_jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new CreativeCellJeiCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        registration.addRecipes(TYPE, List.of(AEItems.CREATIVE_CELL.stack()));
    }
}
