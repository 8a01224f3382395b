/*
 * Registers the brewing recipe type with JEI: its category, the recipe list read from the client
 * level, the brewing block as catalyst, pattern-encoding transfer handlers, and a clickable arrow
 * on the brewing screen that opens the category. TYPE is the key that the category and every
 * transfer handler in this package return, which makes all these registrations refer to the same
 * recipes. The handlers for the wireless and ae2lt terminals are registered only when those mods
 * are loaded.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.brewing.BrewingRecipes;
import com.zendetor.client.AEBrewingScreen;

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
public final class BrewingJeiPlugin implements IModPlugin {
    /**
     * Recipe type ae2mm:ae_brewing, carrying BrewingRecipes.Entry objects.
     */
    public static final RecipeType<BrewingRecipes.Entry> TYPE = RecipeType.create("ae2mm", "ae_brewing",
            BrewingRecipes.Entry.class);

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "brewing_jei");
    }

    /**
     * Returns true unconditionally, so every guarded hook runs. registerRecipeTransferHandlers
     * does not consult it.
     */
    private static boolean available() {
        return true;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration r) {
        if (!available())
            return;
        r.addRecipeCategories(new BrewingJeiCategory(
                r.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration r) {
        if (!available())
            return;
        // The recipe list is taken from the client's current level at the moment JEI calls this
        // hook.
        r.addRecipes(TYPE, BrewingRecipes.all(Minecraft.getInstance().level));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration r) {
        if (!available())
            return;
        r.addRecipeCatalyst(ModBlocks.AE_BREWING.get(), TYPE);
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration r) {
        r.addRecipeTransferHandler(
                new BrewingPatternTransferHandler(r.getTransferHelper()), TYPE);
        // The mod check runs before touching the classes that refer to types from the optional
        // mods, so those classes are loaded only when their mod is present.
        if (ModList.get().isLoaded("ae2wtlib"))
            BrewingWirelessPatternTransfer.register(r);
        if (ModList.get().isLoaded("ae2lt"))
            BrewingTianshuPatternTransfer.register(r);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration r) {
        if (!available())
            return;
        r.addGuiContainerHandler(AEBrewingScreen.class,
                new IGuiContainerHandler<>() {
                    @Override
                    public Collection<IGuiClickableArea> getGuiClickableAreas(
                            AEBrewingScreen screen, double x, double y) {
                        // Offers no clickable area while the screen reports the recipe area as
                        // unavailable.
                        if (!screen.isRecipeAreaAvailable())
                            return List.of();
                        return List.of(new IGuiClickableArea() {
                            @Override
                            public Rect2i getArea() {
                                // The same 24 by 24 square at 86, 43 that the category uses for
                                // the arrow and its cost tooltip.
                                return new Rect2i(86, 43, 24, 24);
                            }

                            @Override
                            public void getTooltip(ITooltipBuilder builder) {
                                builder.add(Component.translatable("gui.ae2mm.show_recipes"));
                            }

                            @Override
                            public void onClick(IFocusFactory f, IRecipesGui recipes) {
                                // Opens JEI filtered to the brewing type only.
                                recipes.showTypes(List.of(TYPE));
                            }
                        });
                    }
                });
    }
}
