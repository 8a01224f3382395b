/*
 * Registers the JEI category and the single recipe for the mystic projection platform structure.
 * The recipe type and the category's registry name both come from STRUCTURE_ID. The platform
 * display block serves as the catalyst. The category built here uses the no-argument constructor,
 * so neither the energy hub nor the tower variant applies.
 */
package com.zendetor.integration.jei;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public final class MysticProjectionJeiPlugin implements IModPlugin {
    /**
     * This id is the recipe type's uid and also the registry name the category reports for the
     * recipe.
     */
    static final ResourceLocation STRUCTURE_ID =
            ResourceLocation.fromNamespaceAndPath("ae2mm", "ae_mystic_projection_factory");
    static final RecipeType<MysticProjectionJeiRecipe> TYPE =
            new RecipeType<>(STRUCTURE_ID, MysticProjectionJeiRecipe.class);

    @Override
    public ResourceLocation getPluginUid() {
        // The plugin uid must differ from the uids of the other plugins in this package, because
        // each is registered separately.
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "mystic_projection_jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new MysticProjectionJeiCategory());
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Exactly one recipe exists, built from the structure definition.
        registration.addRecipes(TYPE, List.of(MysticProjectionJeiRecipe.create()));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        MysticPlatformIcon.register(registration, TYPE);
    }
}
