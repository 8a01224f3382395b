/*
 * Hooks the dissolution chamber into JEI only when the industrialforegoing mod is loaded; each
 * registration callback checks available() first and does nothing otherwise. When active, it
 * registers the category, loads recipes from DissolutionRecipes for the client's current level,
 * marks the chamber block as a catalyst, and adds a clickable area on the chamber screen that
 * opens this recipe type. TYPE is the key shared by these registrations and by the category.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.DissolutionChamberScreen;
import com.zendetor.dissolution.DissolutionRecipes;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

@JeiPlugin
public final class DissolutionJeiPlugin implements IModPlugin {
    public static final RecipeType<DissolutionRecipes.Entry> TYPE = RecipeType.create(
            "ae2mm", "ae_dissolution_chamber_front",
            DissolutionRecipes.Entry.class);

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "dissolution_jei");
    }

    private static boolean available() {
        // Checked on every call rather than stored, so all four callbacks agree.
        return ModList.get().isLoaded("industrialforegoing");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        if (!available()) {
            return;
        }
        registration.addRecipeCategories(new DissolutionJeiCategory(
                registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        if (!available()) {
            return;
        }
        // The recipe list is built from the level the client has loaded when JEI registers
        // recipes.
        registration.addRecipes(TYPE, DissolutionRecipes.all(Minecraft.getInstance().level));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        if (!available()) {
            return;
        }
        registration.addRecipeCatalyst(ModBlocks.AE_DISSOLUTION_CHAMBER_FRONT.get(), TYPE);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        if (!available()) {
            return;
        }
        registration.addGuiContainerHandler(DissolutionChamberScreen.class,
                new IGuiContainerHandler<>() {
                    @Override
                    public Collection<IGuiClickableArea> getGuiClickableAreas(
                            DissolutionChamberScreen screen, double mouseX, double mouseY) {
                        // When the screen reports the recipe area as unavailable, no clickable
                        // area exists, so clicks there go to the screen.
                        if (!screen.isRecipeAreaAvailable()) {
                            return List.of();
                        }
                        return List.of(new IGuiClickableArea() {
                            @Override
                            public Rect2i getArea() {
                                // Same position and size as the progress bar the category draws at
                                // 94,36, 24 by 18.
                                return new Rect2i(94, 36, 24, 18);
                            }

                            @Override
                            public void getTooltip(ITooltipBuilder tooltip) {
                                tooltip.add(Component.translatable("gui.ae2mm.show_recipes"));
                            }

                            @Override
                            public void onClick(IFocusFactory focuses, IRecipesGui recipes) {
                                // Opens JEI on this recipe type alone.
                                recipes.showTypes(List.of(TYPE));
                            }
                        });
                    }
                });
    }
}
