/*
 * Plugs the reactor structure into JEI. It defines two recipe types in the "ae2mm" namespace, one
 * for the structure preview and one for processing recipes. JEI calls each register method in turn
 * to add their categories, recipes, catalyst blocks, pattern transfer handlers and a clickable
 * area on the controller screen. Every one of these methods first checks
 * ReactorStructures.enabled(), so with the structure disabled the plugin registers nothing. The
 * preview category returns TYPE from here, which is what ties that category to its recipe and
 * catalysts.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.ReactorControllerScreen;
import com.zendetor.reactor.ReactorStructures;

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
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

@JeiPlugin
public final class ReactorJeiPlugin implements IModPlugin {
    /**
     * Type for the single structure-preview recipe; ReactorJeiRecipeCategory.getRecipeType returns
     * this constant, so both sides share it.
     */
    public static final RecipeType<ReactorJeiRecipe> TYPE = RecipeType.create(
            "ae2mm",
            "ae_reactors",
            ReactorJeiRecipe.class);

    /**
     * Type for the processing recipes; the pattern transfer handler, the catalysts and the
     * controller screen's click area all point at it.
     */
    public static final RecipeType<ReactorProcessingJeiRecipe> PROCESSING_TYPE = RecipeType.create(
            "ae2mm",
            "ae_reactors_processing",
            ReactorProcessingJeiRecipe.class);

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "factory_jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        if (ReactorStructures.enabled()) {
            registration.addRecipeCategories(new ReactorJeiRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
            registration.addRecipeCategories(new ReactorProcessingJeiCategory(registration.getJeiHelpers().getGuiHelper()));
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        if (ReactorStructures.enabled()) {
            // Only one preview recipe is registered, built from the structure definition when JEI
            // registers recipes.
            registration.addRecipes(TYPE, List.of(ReactorJeiRecipe.create()));
            // Passes the client's current level, as it stands when JEI registers recipes, to build
            // the processing recipe list.
            registration.addRecipes(PROCESSING_TYPE,
                    ReactorProcessingJeiRecipes.get(Minecraft.getInstance().level));
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        if (ReactorStructures.enabled()) {
            // The same three blocks are catalysts for both types, so looking up any of them lists
            // the preview and the processing recipes together.
            registration.addRecipeCatalyst(ModBlocks.AE_REACTORS_PATTERN.get(), TYPE);
            registration.addRecipeCatalyst(ModBlocks.AE_REACTORS_CONTROLLER.get(), TYPE);
            registration.addRecipeCatalyst(ModBlocks.AE_REACTORS_SHELL.get(), TYPE);

            registration.addRecipeCatalyst(ModBlocks.AE_REACTORS_PATTERN.get(), PROCESSING_TYPE);
            registration.addRecipeCatalyst(ModBlocks.AE_REACTORS_CONTROLLER.get(), PROCESSING_TYPE);
            registration.addRecipeCatalyst(ModBlocks.AE_REACTORS_SHELL.get(), PROCESSING_TYPE);
        }
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        if (ReactorStructures.enabled()) {
            registration.addRecipeTransferHandler(
                    new ReactorPatternTransferHandler(registration.getTransferHelper()),
                    PROCESSING_TYPE);
            // Each optional pattern-transfer integration is registered only when its mod is
            // loaded.
            if (ModList.get().isLoaded("ae2wtlib")) {
                ReactorWirelessPatternTransfer.register(registration);
            }
            if (ModList.get().isLoaded("ae2lt")) {
                ReactorTianshuPatternTransfer.register(registration);
            }
        }
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        if (!ReactorStructures.enabled()) {
            return;
        }
        // Adds a click area to the reactor controller screen that opens JEI on the processing
        // recipes.
        registration.addGuiContainerHandler(ReactorControllerScreen.class, new IGuiContainerHandler<>() {
            @Override
            public Collection<IGuiClickableArea> getGuiClickableAreas(ReactorControllerScreen screen, double mouseX, double mouseY) {
                // Only offer the recipe area when the screen allows it.
                if (!screen.isRecipeAreaAvailable()) {
                    return List.of();
                }
                return List.of(new IGuiClickableArea() {
                    @Override
                    public Rect2i getArea() {
                        // Rect2i takes x, y, width, height, so the area covers x 24 to 63 and y 27
                        // to 54.
                        return new Rect2i(24, 27, 40, 28);
                    }

                    @Override
                    public void getTooltip(ITooltipBuilder tooltip) {
                        tooltip.add(Component.translatable("gui.ae2mm.show_recipes"));
                    }

                    @Override
                    public void onClick(IFocusFactory focuses, IRecipesGui recipes) {
                        // Opens only the processing category, not the structure preview.
                        recipes.showTypes(List.of(ReactorJeiPlugin.PROCESSING_TYPE));
                    }
                });
            }
        });
    }
}
