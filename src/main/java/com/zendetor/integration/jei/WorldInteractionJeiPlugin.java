/*
 * Connects the world interaction machine to JEI: it registers one recipe category, fills it with
 * the client level's world recipes, names the machine block as its catalyst, and puts a clickable
 * area on WorldInteractionScreen that opens the category. The one plugin instance is also the
 * container handler and the clickable area, so registerGuiHandlers hands JEI this same object and
 * getGuiClickableAreas returns it while the screen allows. TYPE ties the category, the recipe
 * list, the catalyst and the click together.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.WorldInteractionScreen;
import com.zendetor.world.WorldRecipes;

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
public final class WorldInteractionJeiPlugin implements IModPlugin, IGuiContainerHandler<WorldInteractionScreen>,
        IGuiClickableArea {
    /**
     * Shared recipe type keyed by ae2mm:ae_world_interaction_machine; the recipe, catalyst and
     * click code below all refer to it.
     */
    public static final RecipeType<WorldRecipes.Entry> TYPE = RecipeType.create("ae2mm", "ae_world_interaction_machine",
            WorldRecipes.Entry.class);

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "world_interaction_jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new WorldInteractionJeiCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Recipes are read from the current client level; if JEI registers before a level exists,
        // the category still exists but receives no recipes.
        var level = Minecraft.getInstance().level;
        if (level != null) {
            registration.addRecipes(TYPE, WorldRecipes.forJei(level));
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(ModBlocks.AE_WORLD_INTERACTION_MACHINE.get(), TYPE);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGuiContainerHandler(WorldInteractionScreen.class, this);
    }

    @Override
    public Collection<IGuiClickableArea> getGuiClickableAreas(WorldInteractionScreen screen, double mouseX,
                                                              double mouseY) {
        // The area is offered only while the screen reports it available; the empty list means no
        // tooltip and no click.
        return screen.isRecipeAreaAvailable() ? List.of(this) : List.of();
    }

    @Override
    public Rect2i getArea() {
        // Area 24 pixels wide and 18 high, starting at x 96, y 39.
        return new Rect2i(96, 39, 24, 18);
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip) {
        tooltip.add(Component.translatable("gui.ae2mm.show_recipes"));
    }

    @Override
    public void onClick(IFocusFactory focuses, IRecipesGui recipes) {
        // Focuses are ignored; a click opens JEI on this category alone, showing all its recipes.
        recipes.showTypes(List.of(TYPE));
    }
}
