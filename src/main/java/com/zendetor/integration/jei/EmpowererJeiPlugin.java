/*
 * Connects the empowerer to JEI. It registers the recipe category, the recipes from the client
 * level, the block as catalyst, and a handler for EmpowererScreen. The plugin is also its own
 * container handler and clickable area. When the screen reports its recipe area available, the
 * plugin offers itself as one 24x20 region, and a click opens the empowerer recipe type. Every
 * registration step first checks that the empowerer block field is set.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.EmpowererScreen;
import com.zendetor.empowerer.EmpowererRecipes;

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
public final class EmpowererJeiPlugin implements IModPlugin, IGuiContainerHandler<EmpowererScreen>, IGuiClickableArea {
    /**
     * EmpowererJeiCategory returns this same constant, which ties the category, the recipes and
     * the catalyst together.
     */
    public static final RecipeType<EmpowererRecipes.Entry> TYPE =
            RecipeType.create("ae2mm", "ae_empowerer", EmpowererRecipes.Entry.class);

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.parse("ae2mm:empowerer_jei");
    }

    /**
     * A null field makes every register method below do nothing, so no empowerer entries reach
     * JEI.
     */
    private static boolean available() {
        // Only register anything when the empowerer block is registered.
        return ModBlocks.AE_EMPOWERER != null;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        if (available()) {
            registration.addRecipeCategories(new EmpowererJeiCategory(registration.getJeiHelpers().getGuiHelper()));
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        if (available()) {
            // Recipes are read from the client level that exists when JEI runs this registration.
            registration.addRecipes(TYPE, EmpowererRecipes.forJei(Minecraft.getInstance().level));
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        if (available()) {
            // Listing the block as catalyst lets JEI show it as the machine for this recipe type.
            registration.addRecipeCatalyst(ModBlocks.AE_EMPOWERER.get(), TYPE);
        }
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        if (available()) {
            // This instance handles the screen, so JEI calls getGuiClickableAreas on it for
            // EmpowererScreen.
            registration.addGuiContainerHandler(EmpowererScreen.class, this);
        }
    }

    @Override
    public Collection<IGuiClickableArea> getGuiClickableAreas(EmpowererScreen screen, double mouseX, double mouseY) {
        // An empty list turns off the click region. Otherwise the region is this object.
        return screen.isRecipeAreaAvailable() ? List.of(this) : List.of();
    }

    @Override
    public Rect2i getArea() {
        // JEI treats this rectangle as an offset from the container screen's GUI origin.
        return new Rect2i(104, 47, 24, 20);
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip) {
        tooltip.add(Component.translatable("gui.ae2mm.show_recipes"));
    }

    @Override
    public void onClick(IFocusFactory focuses, IRecipesGui recipes) {
        // Opens the recipes view on the empowerer type only.
        recipes.showTypes(List.of(TYPE));
    }
}
