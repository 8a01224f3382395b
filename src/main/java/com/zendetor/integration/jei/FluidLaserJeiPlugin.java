/*
 * Registers the fluid laser base with JEI. It adds the recipe category, the recipes read from the
 * client level, the block as a catalyst, and a clickable area on the machine screen that opens the
 * category. Every registration first checks available(), so all four appear or none do.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.FluidLaserBaseScreen;
import com.zendetor.laser.FluidLaserAvailability;
import com.zendetor.laser.FluidLaserRecipes;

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

@JeiPlugin
public final class FluidLaserJeiPlugin implements IModPlugin {
    /**
     * The category's getRecipeType, recipe registration, the catalyst and the click handler all
     * use this one type, so they all point at the same category.
     */
    public static final RecipeType<FluidLaserRecipes.Entry> TYPE =
            RecipeType.create("ae2mm", "ae_fluid_laser_base", FluidLaserRecipes.Entry.class);

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "fluid_laser_jei");
    }

    private static boolean available() {
        // The block field is checked first because it is null when the block was not registered.
        // enabled() then applies the availability setting.
        return ModBlocks.AE_FLUID_LASER_BASE != null && FluidLaserAvailability.enabled();
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        if (available()) {
            registration.addRecipeCategories(new FluidLaserJeiCategory(registration.getJeiHelpers().getGuiHelper()));
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        if (available()) {
            // Recipes are built from the client's current level at the time JEI loads them.
            registration.addRecipes(TYPE, FluidLaserRecipes.all(Minecraft.getInstance().level));
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        if (available()) {
            registration.addRecipeCatalyst(ModBlocks.AE_FLUID_LASER_BASE.get(), TYPE);
        }
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        if (!available()) {
            return;
        }
        registration.addGuiContainerHandler(FluidLaserBaseScreen.class, new IGuiContainerHandler<>() {
            @Override
            public Collection<IGuiClickableArea> getGuiClickableAreas(FluidLaserBaseScreen screen, double mouseX, double mouseY) {
                // The area is offered only when the screen reports it available; otherwise the
                // screen has no clickable region.
                if (!screen.isRecipeAreaAvailable()) {
                    return List.of();
                }
                return List.of(new IGuiClickableArea() {
                    @Override
                    public Rect2i getArea() {
                        // Matches the 40x30 progress bar at (68, 94) that the category draws and
                        // explains in its tooltip.
                        return new Rect2i(68, 94, 40, 30);
                    }

                    @Override
                    public void getTooltip(ITooltipBuilder tooltip) {
                        tooltip.add(Component.translatable("gui.ae2mm.show_recipes"));
                    }

                    @Override
                    public void onClick(IFocusFactory focuses, IRecipesGui recipes) {
                        // Opens the fluid laser category directly, without focusing on any
                        // ingredient.
                        recipes.showTypes(List.of(TYPE));
                    }
                });
            }
        });
    }
}
