/*
 * Adds the x8 and x64 parallel inscriber blocks as catalysts for the existing inscriber recipe
 * category. It registers no categories or recipes of its own and only attaches these blocks. This
 * is done only when the ae2jeiintegration mod is loaded.
 */
package com.zendetor.integration.jei;

import appeng.recipes.AERecipeTypes;
import appeng.recipes.handlers.InscriberRecipe;

import com.zendetor.ModBlocks;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.ModList;

@JeiPlugin
public final class ParallelInscriberJeiPlugin implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "parallel_inscriber");
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        if (ModList.get().isLoaded("ae2jeiintegration")) {
            // The type is derived from the vanilla inscriber recipe type, so it matches the
            // category that the integration mod registers for inscriber recipes.
            RecipeType<RecipeHolder<InscriberRecipe>> type = RecipeType.createFromVanilla(AERecipeTypes.INSCRIBER);
            registration.addRecipeCatalyst(ModBlocks.INSCRIBER_X8.get(), type);
            registration.addRecipeCatalyst(ModBlocks.INSCRIBER_X64.get(), type);
        }
    }
}
