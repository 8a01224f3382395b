/*
 * One object acts as the JEI plugin, as the container handler for BeeNestScreen and as that
 * screen's clickable area. When ModBlocks.AE_BEE_NEST is set, it registers the category, the
 * entries from BeeNestRecipes.all for the current client level, the nest block as catalyst, and
 * itself as the handler. Clicking the area opens JEI on the bee nest category.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.beenest.BeeNestRecipes;
import com.zendetor.client.BeeNestScreen;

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
public final class BeeNestJeiPlugin implements IModPlugin, IGuiContainerHandler<BeeNestScreen>, IGuiClickableArea {
    public static final RecipeType<BeeNestRecipes.Entry> TYPE =
            RecipeType.create("ae2mm", "ae_bee_nest", BeeNestRecipes.Entry.class);

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.parse("ae2mm:bee_nest_jei");
    }

    /**
     * Gate checked by every registration hook; when it is false the plugin registers nothing.
     */
    private static boolean available() {
        return ModBlocks.AE_BEE_NEST != null;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        if (available()) {
            registration.addRecipeCategories(new BeeNestJeiCategory(registration.getJeiHelpers().getGuiHelper()));
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        if (available()) {
            // The entries are read from the client level present at registration time.
            registration.addRecipes(TYPE, BeeNestRecipes.all(Minecraft.getInstance().level));
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        if (available()) {
            registration.addRecipeCatalyst(ModBlocks.AE_BEE_NEST.get(), TYPE);
        }
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        if (available()) {
            // Registers this object as the handler, which in turn hands out this same object as
            // the clickable area.
            registration.addGuiContainerHandler(BeeNestScreen.class, this);
        }
    }

    @Override
    public Collection<IGuiClickableArea> getGuiClickableAreas(BeeNestScreen screen, double mouseX, double mouseY) {
        // The area is offered only while the screen reports it available.
        return screen.isRecipeAreaAvailable() ? List.of(this) : List.of();
    }

    @Override
    public Rect2i getArea() {
        // Same 24×20 box at (76, 47) that BeeNestJeiCategory uses for its progress mask and
        // tooltip.
        return new Rect2i(76, 47, 24, 20);
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip) {
        tooltip.add(Component.translatable("gui.ae2mm.show_recipes"));
    }

    @Override
    public void onClick(IFocusFactory focusFactory, IRecipesGui recipesGui) {
        recipesGui.showTypes(List.of(TYPE));
    }
}
