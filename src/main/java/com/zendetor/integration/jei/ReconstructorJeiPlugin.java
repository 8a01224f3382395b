/*
 * Registers the atomic reconstructor with JEI: its recipe category, its recipes, its block as
 * catalyst, and a clickable area on ReconstructorScreen. Each step runs only when
 * ModBlocks.AE_ATOMIC_RECONSTRUCTOR is non-null. The plugin object itself serves as both the
 * container handler and the single clickable area. JEI asks getGuiClickableAreas for areas and
 * gets this plugin back whenever the screen reports its recipe area available, and a click then
 * opens the category keyed by TYPE. Recipes are built from the client's current level at the
 * moment JEI calls registerRecipes.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.ReconstructorScreen;
import com.zendetor.reconstructor.ReconstructorRecipes;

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
public final class ReconstructorJeiPlugin implements IModPlugin,
        IGuiContainerHandler<ReconstructorScreen>, IGuiClickableArea {
    /**
     * This one key links the recipe list, the catalyst and the click target to the same category,
     * so changing its id or class breaks all of those links together.
     */
    public static final RecipeType<ReconstructorRecipes.Display> TYPE = RecipeType.create("ae2mm",
            "ae_atomic_reconstructor", ReconstructorRecipes.Display.class);

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.parse("ae2mm:reconstructor_jei");
    }

    /**
     * Every registration method checks this guard, so a null field leaves JEI with no category,
     * recipes, catalyst or screen handler for this machine.
     */
    private static boolean available() {
        return ModBlocks.AE_ATOMIC_RECONSTRUCTOR != null;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        if (available()) {
            registration.addRecipeCategories(
                    new ReconstructorJeiCategory(registration.getJeiHelpers().getGuiHelper()));
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        if (available()) {
            registration.addRecipes(TYPE, ReconstructorRecipes.forJei(Minecraft.getInstance().level));
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        if (available()) {
            registration.addRecipeCatalyst(ModBlocks.AE_ATOMIC_RECONSTRUCTOR.get(), TYPE);
        }
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        if (available()) {
            registration.addGuiContainerHandler(ReconstructorScreen.class, this);
        }
    }

    @Override
    public Collection<IGuiClickableArea> getGuiClickableAreas(ReconstructorScreen screen,
            double mouseX, double mouseY) {
        // The mouse position is not consulted here; an empty list simply removes the click target
        // while the screen says its recipe area is unavailable.
        return screen.isRecipeAreaAvailable() ? List.of(this) : List.of();
    }

    @Override
    public Rect2i getArea() {
        // In GUI coordinates the rectangle spans x 76 to 99 and y 47 to 66 (24 wide, 20 tall).
        return new Rect2i(76, 47, 24, 20);
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip) {
        tooltip.add(Component.translatable("gui.ae2mm.show_recipes"));
    }

    @Override
    public void onClick(IFocusFactory focusFactory, IRecipesGui recipesGui) {
        // Opens the whole category rather than a lookup for one ingredient, so the focus factory
        // goes unused.
        recipesGui.showTypes(List.of(TYPE));
    }
}
