/*
 * Connects the energizing orb to JEI. It registers the category, the recipes from the client
 * level, the block as catalyst, and a click region on AEEnergizingScreen. It also adds recipe
 * transfer handlers for AE2's pattern encoding terminal and, when those mods are loaded, for
 * terminals from ae2wtlib and ae2lt. Every step does nothing unless the orb block field is set.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.AEEnergizingScreen;
import com.zendetor.energizing.EnergizingRecipes;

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
public final class EnergizingJeiPlugin implements IModPlugin {
    /**
     * EnergizingJeiCategory and both transfer handlers in this package return this constant, so it
     * is the single link between them.
     */
    public static final RecipeType<EnergizingRecipes.Entry> TYPE = RecipeType.create("ae2mm", "ae_energizing_orb", EnergizingRecipes.Entry.class);

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "energizing_jei");
    }

    /**
     * With the field null, each register method returns without adding anything.
     */
    private static boolean available() {
        // Only register anything when the energizing orb block is registered.
        return ModBlocks.AE_ENERGIZING_ORB != null;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration r) {
        if (available()) {
            r.addRecipeCategories(new EnergizingJeiCategory(r.getJeiHelpers().getGuiHelper()));
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration r) {
        if (available()) {
            // All energizing recipes are read from the client level present when JEI registers
            // recipes.
            r.addRecipes(TYPE, EnergizingRecipes.all(Minecraft.getInstance().level));
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration r) {
        if (available()) {
            // The orb block becomes the catalyst that opens this recipe type.
            r.addRecipeCatalyst(ModBlocks.AE_ENERGIZING_ORB.get(), TYPE);
        }
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration r) {
        if (!available()) {
            return;
        }
        // The base handler for AE2's PatternEncodingTermMenu is registered whenever the orb is
        // available, with no mod check.
        r.addRecipeTransferHandler(new EnergizingPatternTransferHandler(r.getTransferHelper()), TYPE);
        // The optional mods' classes are only touched when those mods are loaded.
        if (ModList.get().isLoaded("ae2wtlib")) {
            // Hands the registration object over for ae2wtlib's wireless terminal.
            EnergizingWirelessPatternTransfer.register(r);
        }
        if (ModList.get().isLoaded("ae2lt")) {
            // Registers the Tianshu terminal handler, which then makes its own ae2wtlib check for
            // the wireless Tianshu terminal.
            EnergizingTianshuPatternTransfer.register(r);
        }
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration r) {
        if (!available()) {
            return;
        }
        // JEI asks this handler for regions while the screen is open, and each call builds a new
        // area object.
        r.addGuiContainerHandler(AEEnergizingScreen.class, new IGuiContainerHandler<AEEnergizingScreen>() {
            @Override
            public Collection<IGuiClickableArea> getGuiClickableAreas(AEEnergizingScreen screen, double mouseX, double mouseY) {
                if (!screen.isRecipeAreaAvailable()) {
                    // An empty list means the screen shows no clickable recipe region.
                    return List.of();
                }
                return List.of(new IGuiClickableArea() {
                    @Override
                    public Rect2i getArea() {
                        // These bounds match the tooltip test in
                        // EnergizingJeiCategory.getTooltipStrings, so the click region and the
                        // cost tooltip cover the same pixels.
                        return new Rect2i(108, 40, 28, 20);
                    }

                    @Override
                    public void getTooltip(ITooltipBuilder tooltip) {
                        tooltip.add(Component.translatable("gui.ae2mm.show_recipes"));
                    }

                    @Override
                    public void onClick(IFocusFactory focuses, IRecipesGui recipes) {
                        // A click opens JEI on the energizing recipe type only.
                        recipes.showTypes(List.of(TYPE));
                    }
                });
            }
        });
    }
}
