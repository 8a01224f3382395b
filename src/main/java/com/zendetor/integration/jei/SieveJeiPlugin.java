/*
 * Serves two JEI categories from one plugin. Hammer entries are registered under HAMMER when
 * ModBlocks.AE_HAMMER is non-null, and paged sieve recipes under TYPE when ModBlocks.AE_SIEVE is
 * non-null, each with its own block as catalyst. Both machines use SieveScreen. The plugin
 * registers as that screen's handler only when the sieve field is non-null. On each call it hands
 * back either hammerArea or itself, depending on whether the menu is in hammer mode. hammerArea
 * reuses this plugin's rectangle and tooltip and differs only in which category it opens.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.SieveScreen;
import com.zendetor.hammer.HammerRecipes;
import com.zendetor.sieve.SieveRecipes;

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
public final class SieveJeiPlugin implements IModPlugin,
        IGuiContainerHandler<SieveScreen>, IGuiClickableArea {
    /**
     * Values registered under this key are Page objects, not raw sieve recipes, so one recipe can
     * occupy several JEI entries.
     */
    public static final RecipeType<SieveJeiCategory.Page> TYPE = RecipeType.create("ae2mm", "ae_sieve",
            SieveJeiCategory.Page.class);
    public static final RecipeType<HammerRecipes.Entry> HAMMER = RecipeType.create("ae2mm", "ae_hammer",
            HammerRecipes.Entry.class);
    // Same area and tooltip as the sieve, but opens the hammer recipes.
    private final IGuiClickableArea hammerArea = new IGuiClickableArea() {
        @Override
        public Rect2i getArea() {
            return SieveJeiPlugin.this.getArea();
        }

        @Override
        public void getTooltip(ITooltipBuilder tooltip) {
            SieveJeiPlugin.this.getTooltip(tooltip);
        }

        @Override
        public void onClick(IFocusFactory focusFactory, IRecipesGui recipesGui) {
            recipesGui.showTypes(List.of(HAMMER));
        }
    };

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.parse("ae2mm:sieve_jei");
    }

    /**
     * Only the sieve is checked here; the hammer steps test ModBlocks.AE_HAMMER directly.
     */
    private static boolean available() {
        return ModBlocks.AE_SIEVE != null;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // The hammer and sieve checks are independent, so either category can be registered
        // without the other.
        if (ModBlocks.AE_HAMMER != null) {
            registration.addRecipeCategories(new HammerJeiCategory(
                    registration.getJeiHelpers().getGuiHelper()));
        }
        if (available()) {
            registration.addRecipeCategories(new SieveJeiCategory(registration.getJeiHelpers().getGuiHelper()));
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        if (ModBlocks.AE_HAMMER != null) {
            // Hammer entries are passed through unchanged, whereas the sieve's display list goes
            // through SieveJeiCategory.pages, which splits each recipe into pages of at most 27
            // drops.
            registration.addRecipes(HAMMER, HammerRecipes.get(Minecraft.getInstance().level).entries());
        }
        if (available()) {
            registration.addRecipes(TYPE, SieveJeiCategory.pages(
                    SieveRecipes.get(Minecraft.getInstance().level).display()));
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        if (ModBlocks.AE_HAMMER != null) {
            registration.addRecipeCatalyst(ModBlocks.AE_HAMMER.get(), HAMMER);
        }
        if (available()) {
            registration.addRecipeCatalyst(ModBlocks.AE_SIEVE.get(), TYPE);
        }
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        if (available()) {
            registration.addGuiContainerHandler(SieveScreen.class, this);
        }
    }

    @Override
    public Collection<IGuiClickableArea> getGuiClickableAreas(SieveScreen screen,
            double mouseX, double mouseY) {
        // At most one area is returned; the menu's hammer flag decides which category a click
        // opens.
        return screen.isRecipeAreaAvailable()
                ? List.of(screen.getMenu().isHammer() ? hammerArea : this)
                : List.of();
    }

    @Override
    public Rect2i getArea() {
        // Spans x 67 to 90 and y 33 to 52 in GUI coordinates.
        return new Rect2i(67, 33, 24, 20);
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
