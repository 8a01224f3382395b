/*
 * JEI plugin for the infusion altar. It registers the altar category, the SeedRecipe list read
 * from the client level, the pedestal block as catalyst, and a clickable area on
 * InfusionPedestaScreen that opens this recipe type. Every hook returns early when
 * ModBlocks.AE_INFUSION_PEDESTA is null, so nothing is registered when that block is absent.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.InfusionPedestaScreen;
import com.zendetor.processing.SeedRecipe;
import com.zendetor.processing.SeedRecipes;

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
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public final class AltarJeiPlugin implements IModPlugin {
    /**
     * Shared key: AltarRecipeCategory reports it as its type and the clickable area opens it.
     */
    public static final RecipeType<SeedRecipe> TYPE =
            RecipeType.create("ae2mm", "ae_infusion_altar", SeedRecipe.class);

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "altar_jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // The check must come before the category is built, because its constructor calls get() on
        // this holder.
        if (ModBlocks.AE_INFUSION_PEDESTA == null) return;
        registration.addRecipeCategories(new AltarRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        if (ModBlocks.AE_INFUSION_PEDESTA == null) return;
        // With no client level, no recipes are added and the category stays empty.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) registration.addRecipes(TYPE, SeedRecipes.get(level));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        if (ModBlocks.AE_INFUSION_PEDESTA == null) return;
        registration.addRecipeCatalyst(ModBlocks.AE_INFUSION_PEDESTA.get(), TYPE);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        if (ModBlocks.AE_INFUSION_PEDESTA == null) return;
        registration.addGuiContainerHandler(InfusionPedestaScreen.class, new IGuiContainerHandler<InfusionPedestaScreen>() {

            // One area instance is built with the handler and returned on every call.
            private final IGuiClickableArea area = new IGuiClickableArea() {
                @Override
                public Rect2i getArea() {
                    // Screen-relative box covering x 89–109 and y 34–65.
                    return new Rect2i(89, 34, 21, 32);
                }

                @Override
                public void getTooltip(ITooltipBuilder tooltip) {
                    tooltip.add(Component.translatable("gui.ae2mm.show_recipes"));
                }

                @Override
                public void onClick(IFocusFactory focusFactory, IRecipesGui recipesGui) {
                    // Opens JEI on the altar category only.
                    recipesGui.showTypes(java.util.List.of(TYPE));
                }
            };

            @Override
            public Collection<IGuiClickableArea> getGuiClickableAreas(InfusionPedestaScreen screen,
                                                                      double mouseX, double mouseY) {
                // When the screen reports the area unavailable, the empty list gives neither a
                // hover tooltip nor a click.
                return screen.isRecipeAreaAvailable()
                        ? java.util.List.of(area)
                        : java.util.List.of();
            }
        });
    }
}
