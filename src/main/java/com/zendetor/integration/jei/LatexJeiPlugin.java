/*
 * Puts the latex extraction processor into JEI. Every registration step first checks whether the
 * industrialforegoing mod is loaded, so without it the plugin adds no category, recipes, catalyst
 * or GUI handler. The category, recipes and catalyst all share TYPE, and the GUI handler's
 * clickable area opens that type from the processor screen.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.LatexExtractionProcessorScreen;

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

/** Registers the latex extraction processor in JEI when Industrial Foregoing is loaded. */
@JeiPlugin
public final class LatexJeiPlugin implements IModPlugin {
    /**
     * LatexJeiCategory.getRecipeType returns this same type, which links the category to the
     * recipes registered here.
     */
    public static final RecipeType<LatexJeiRecipe> TYPE = RecipeType.create("ae2mm",
            "ae_latex_extraction_processor", LatexJeiRecipe.class);

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "latex_jei");
    }

    /**
     * Checked again in each registration method rather than stored in a field.
     */
    private static boolean available() {
        return ModList.get().isLoaded("industrialforegoing");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        if (available()) {
            registration.addRecipeCategories(new LatexJeiCategory(registration.getJeiHelpers().getGuiHelper()));
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        if (available()) {
            // Uses the client level. LatexJeiRecipe.get returns an empty list when that level is
            // null or latex is not a registered fluid.
            registration.addRecipes(TYPE, LatexJeiRecipe.get(Minecraft.getInstance().level));
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        if (available()) {
            registration.addRecipeCatalyst(ModBlocks.AE_LATEX_EXTRACTION_PROCESSOR.get(), TYPE);
        }
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        if (!available()) {
            return;
        }
        registration.addGuiContainerHandler(LatexExtractionProcessorScreen.class,
                new IGuiContainerHandler<LatexExtractionProcessorScreen>() {
                    @Override
                    public Collection<IGuiClickableArea> getGuiClickableAreas(LatexExtractionProcessorScreen screen,
                            double mouseX, double mouseY) {
                        // The screen decides whether the area is active, and it offers nothing
                        // while that check fails.
                        if (!screen.isRecipeAreaAvailable()) {
                            return List.of();
                        }
                        return List.of(new IGuiClickableArea() {
                            @Override
                            public Rect2i getArea() {
                                // A 48 by 36 area at (76, 47), the same offset and size
                                // LatexJeiCategory uses for its extraction arrow.
                                return new Rect2i(76,
                                        47,
                                        48,
                                        36);
                            }

                            @Override
                            public void getTooltip(ITooltipBuilder tooltip) {
                                tooltip.add(Component.translatable("gui.ae2mm.show_recipes"));
                            }

                            @Override
                            public void onClick(IFocusFactory focuses, IRecipesGui recipes) {
                                // Opens only the latex category, not every recipe that involves
                                // the processor.
                                recipes.showTypes(List.of(TYPE));
                            }
                        });
                    }
                });
    }
}
