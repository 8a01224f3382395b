/*
 * Adds the AE factory to JEI. It registers a structure category and a processing category, their
 * recipes, catalysts, transfer handlers and a clickable area on the controller screen. Each hook,
 * except the one that clears the runtime, first checks FactoryStructures.enabled() and returns at
 * once when it is false. Transfer diagnostics get a listener during registration and get the JEI
 * runtime once it exists. The runtime is cleared again whenever JEI drops it.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.FactoryControllerScreen;
import com.zendetor.factory.FactoryStructures;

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
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.ModList;

/**
 * JEI integration for the AE factory; everything is registered only while the factory structures
 * are enabled.
 */
@JeiPlugin
public final class FactoryJeiPlugin implements IModPlugin {
    /**
     * Recipe type for the single structure entry, which lists materials and a preview.
     */
    public static final RecipeType<FactoryJeiRecipe> TYPE =
            RecipeType.create("ae2mm", "ae_factory", FactoryJeiRecipe.class);
    /**
     * Recipe type for processing recipes. This is the only type that gets transfer handlers and
     * that the controller screen opens.
     */
    public static final RecipeType<FactoryProcessingJeiRecipe> PROCESSING_TYPE =
            RecipeType.create("ae2mm", "ae_factory_processing", FactoryProcessingJeiRecipe.class);

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "factory_jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // Each hook repeats this guard, so when the structures are off no category, recipe,
        // catalyst, handler or GUI area is added.
        if (!FactoryStructures.enabled()) {
            return;
        }
        registration.addRecipeCategories(new FactoryJeiRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
        registration.addRecipeCategories(new FactoryProcessingJeiCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        if (!FactoryStructures.enabled()) {
            return;
        }
        registration.addRecipes(TYPE, List.of(FactoryJeiRecipe.create()));
        // Builds the processing recipes from the current client level, so their contents depend on
        // the world loaded when JEI registers.
        registration.addRecipes(PROCESSING_TYPE, FactoryProcessingJeiRecipes.get(Minecraft.getInstance().level));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        if (!FactoryStructures.enabled()) {
            return;
        }
        // Registers the same three blocks as catalysts for both recipe types, so each block leads
        // to both categories.
        registration.addRecipeCatalyst((ItemLike) ModBlocks.AE_FACTORY_PATTERN.get(), TYPE);
        registration.addRecipeCatalyst((ItemLike) ModBlocks.AE_FACTORY_CONTROLLER.get(), TYPE);
        registration.addRecipeCatalyst((ItemLike) ModBlocks.AE_FACTORY_CASING.get(), TYPE);
        registration.addRecipeCatalyst((ItemLike) ModBlocks.AE_FACTORY_PATTERN.get(), PROCESSING_TYPE);
        registration.addRecipeCatalyst((ItemLike) ModBlocks.AE_FACTORY_CONTROLLER.get(), PROCESSING_TYPE);
        registration.addRecipeCatalyst((ItemLike) ModBlocks.AE_FACTORY_CASING.get(), PROCESSING_TYPE);
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        if (!FactoryStructures.enabled()) {
            return;
        }
        // Adds the diagnostics listener before any handler. Transfers through these handlers can
        // then be seen by it.
        registration.addRecipeTransferListener(FactoryTransferDiagnostics.listener());
        // The base handler covers processing recipes only. The structure type has no transfer
        // handler.
        registration.addRecipeTransferHandler(
                new FactoryPatternTransferHandler(registration.getTransferHelper()),
                PROCESSING_TYPE);
        // Registers the wireless variant only when ae2wtlib is loaded, so its menu classes are
        // touched only then.
        if (ModList.get().isLoaded("ae2wtlib")) {
            FactoryWirelessPatternTransfer.register(registration);
        }
        // Registers the ae2lt variant under the same condition on that mod.
        if (ModList.get().isLoaded("ae2lt")) {
            FactoryTianshuPatternTransfer.register(registration);
        }
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        if (FactoryStructures.enabled()) {
            // Gives the diagnostics the runtime only when the factory is enabled, in line with the
            // registration guards.
            FactoryTransferDiagnostics.runtime(runtime);
        }
    }

    @Override
    public void onRuntimeUnavailable() {
        // Always clears the runtime, whether or not it was set, so no stale runtime stays after
        // JEI unloads.
        FactoryTransferDiagnostics.runtime(null);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        if (!FactoryStructures.enabled()) {
            return;
        }
        // Clickable area on the controller screen that opens the factory processing recipes.
        registration.addGuiContainerHandler(FactoryControllerScreen.class, new IGuiContainerHandler<>() {
            @Override
            public Collection<IGuiClickableArea> getGuiClickableAreas(FactoryControllerScreen screen,
                                                                      double mouseX,
                                                                      double mouseY) {
                // Returns no area while the screen reports the recipe area as unavailable, so the
                // click target then disappears.
                if (!screen.isRecipeAreaAvailable()) {
                    return List.of();
                }
                return List.of(new IGuiClickableArea() {
                    @Override
                    public Rect2i getArea() {
                        // Recipe area on the controller screen.
                        return new Rect2i(24, 27, 40, 28);
                    }

                    @Override
                    public void getTooltip(ITooltipBuilder tooltip) {
                        tooltip.add(Component.translatable("gui.ae2mm.show_recipes"));
                    }

                    @Override
                    public void onClick(IFocusFactory focuses, IRecipesGui recipes) {
                        // Opens only the processing category and ignores the focus factory, so no
                        // ingredient filter is applied.
                        recipes.showTypes(List.of(PROCESSING_TYPE));
                    }
                });
            }
        });
    }
}
