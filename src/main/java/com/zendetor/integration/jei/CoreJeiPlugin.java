/*
 * Registers a second JEI category for the crafting core: the category, its recipes wrapped as
 * CoreJeiRecipe from the client level, the core block as catalyst, and a clickable area on the
 * core screen that opens the category and shows a progress tooltip. Each hook returns early when
 * ModBlocks.AE_CRAFTING_CORE is null, so in that case nothing is registered for the type. TYPE
 * ties these registrations together. Unlike the brewing plugin, it registers no recipe transfer
 * handlers.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.CraftingCoreScreen;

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
public final class CoreJeiPlugin implements IModPlugin {
    /**
     * Recipe type ae2mm:ae_crafting_core, carrying CoreJeiRecipe objects.
     */
    public static final RecipeType<CoreJeiRecipe> TYPE =
            RecipeType.create("ae2mm", "ae_crafting_core", CoreJeiRecipe.class);

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "core_jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // Every hook uses the same null check, so recipes, catalysts and screen areas are never
        // added for a type whose category was skipped.
        if (ModBlocks.AE_CRAFTING_CORE == null) return;
        registration.addRecipeCategories(new CoreRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        if (ModBlocks.AE_CRAFTING_CORE == null) return;
        // Reads the client's current level at registration time; CoreJeiRecipe.get returns an
        // empty list when that level is null.
        registration.addRecipes(TYPE, CoreJeiRecipe.get(
                Minecraft.getInstance().level));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        if (ModBlocks.AE_CRAFTING_CORE == null) return;
        registration.addRecipeCatalyst(ModBlocks.AE_CRAFTING_CORE.get(), TYPE);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        if (ModBlocks.AE_CRAFTING_CORE == null) return;
        registration.addGuiContainerHandler(CraftingCoreScreen.class,
                new IGuiContainerHandler<>() {
                    @Override
                    public Collection<IGuiClickableArea> getGuiClickableAreas(
                            CraftingCoreScreen screen, double mouseX, double mouseY) {
                        // No clickable area while the screen reports the recipe area as
                        // unavailable.
                        if (!screen.isRecipeAreaAvailable()) return List.of();
                        return List.of(new IGuiClickableArea() {
                            @Override
                            public Rect2i getArea() {
                                // A 24 by 24 square at 76, 49 on the crafting core screen.
                                return new Rect2i(76, 49, 24, 24);
                            }

                            @Override
                            public void getTooltip(ITooltipBuilder builder) {
                                builder.add(Component.translatable("gui.ae2mm.show_recipes"));
                                // Progress is read from the menu each time the tooltip is built,
                                // so it shows the current percentage rather than a value from when
                                // the area was created.
                                builder.add(Component.translatable(
                                        "gui.ae2mm.progress",
                                        screen.getMenu().progressPercent()));
                            }

                            @Override
                            public void onClick(IFocusFactory focuses, IRecipesGui recipes) {
                                // Opens JEI filtered to the crafting core type only.
                                recipes.showTypes(List.of(TYPE));
                            }
                        });
                    }
                });
    }
}
