/*
 * Adds the energy hub to JEI as a single structure recipe. It registers one category that takes a
 * shared hub icon, one recipe built from the hub formation definition, and one catalyst for the
 * multiblock display item. On the two hub screens it reports the ingredient under the mouse, so
 * JEI lookups work over card and generator entries. TYPE and ICON are shared between the
 * registration methods.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.EnergyHubCardScreen;
import com.zendetor.client.EnergyHubScreen;
import com.zendetor.client.EnergyHubThumbnail;
import com.zendetor.structure.EnergyHubFormation;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IClickableIngredient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * JEI integration for the energy hub: its structure category, the display-item catalyst, and
 * clickable ingredients on the hub screens.
 */
@JeiPlugin
public final class EnergyHubJeiPlugin implements IModPlugin {
    /**
     * Serves as the recipe type id. It is separate from the plugin uid returned below.
     */
    static final ResourceLocation ID = ResourceLocation.parse("ae2mm:ae_energy_hub");
    /**
     * Recipe type for the hub's structure entry. It reuses the MysticProjectionJeiRecipe class
     * that the category and the recipe factory also use.
     */
    static final RecipeType<MysticProjectionJeiRecipe> TYPE =
            new RecipeType<>(ID, MysticProjectionJeiRecipe.class);

    /**
     * One stateless instance serves as both the category icon and the catalyst slot renderer.
     */
    private static final HubIcon ICON = new HubIcon();

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.parse("ae2mm:energy_hub_jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // Passes the shared icon into the category, so the category tab matches the catalyst
        // drawing.
        registration.addRecipeCategories(new MysticProjectionJeiCategory(true, ICON));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        registration.addRecipes(TYPE, List.of(MysticProjectionJeiRecipe.create(EnergyHubFormation.definition())));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Builds the catalyst slot in a callback rather than passing an item, so the slot's
        // renderer can be swapped.
        registration.addRecipeCatalyst(TYPE, ingredients -> {
            ingredients.addItemStack(ModBlocks.AE_MULTIBLOCK_DISPLAY_ITEM.get()
                    .getDefaultInstance());
            // The custom renderer can only be set when JEI hands over a slot builder. Otherwise
            // the display item keeps its normal item rendering.
            if (ingredients instanceof IRecipeSlotBuilder slot) {
                slot.setCustomRenderer(VanillaTypes.ITEM_STACK, ICON);
            }
        });
    }

    /**
     * Draws the hub thumbnail in place of an item, both as a 16x16 drawable and as an ItemStack
     * renderer.
     */
    private static final class HubIcon implements IDrawable, IIngredientRenderer<ItemStack> {
        @Override
        public int getWidth() {
            return 16;
        }

        @Override
        public int getHeight() {
            return 16;
        }

        @Override
        public void draw(GuiGraphics graphics, int x, int y) {
            // Draws an 11-pixel-high thumbnail 2 pixels below y, inside the 16-pixel box, which
            // leaves 3 pixels below it.
            EnergyHubThumbnail.draw(graphics, x, y + 2, 16, 11);
        }

        @Override
        public void render(GuiGraphics graphics, ItemStack ingredient) {
            // Ignores the stack and draws at the local origin, so the catalyst slot always shows
            // the hub thumbnail.
            draw(graphics, 0, 0);
        }

        @Override
        public List<Component> getTooltip(ItemStack ingredient, TooltipFlag tooltipFlag) {
            // Returns the same title line for any stack, so the catalyst tooltip names the hub
            // rather than the display item.
            return List.of(Component.translatable("gui.ae2mm.energy_hub.title"));
        }
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGuiContainerHandler(
                EnergyHubCardScreen.class,
                new IGuiContainerHandler<>() {
                    @Override
                    public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                            IClickableIngredientFactory builder,
                            EnergyHubCardScreen screen,
                            double mouseX,
                            double mouseY) {
                        // An empty stack means no card ingredient lies under the mouse, and JEI
                        // then gets nothing.
                        var stack = screen.cardIngredientAt(mouseX, mouseY);
                        if (stack.isEmpty()) {
                            return Optional.empty();
                        }
                        // Asks for the card index a second time with the same coordinates to get
                        // that card's bounds. The clickable area then covers the card's ingredient
                        // region.
                        var area = screen.cardIngredientArea(screen.cardIndexAt(mouseX, mouseY));
                        return builder.createBuilder(stack).buildWithArea(
                                area.getX(),
                                area.getY(),
                                area.getWidth(),
                                area.getHeight());
                    }
                });

        registration.addGuiContainerHandler(
                EnergyHubScreen.class,
                new IGuiContainerHandler<>() {
                    @Override
                    public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                            IClickableIngredientFactory builder,
                            EnergyHubScreen screen,
                            double mouseX,
                            double mouseY) {
                        var ingredient = screen.generatorIngredientAt(mouseX, mouseY);
                        // A null result means no generator entry lies under the mouse.
                        if (ingredient == null) {
                            return Optional.empty();
                        }
                        // Uses the ingredient's own x and y with a fixed 18x18 box, one item
                        // slot's size.
                        return builder.createBuilder(ingredient.stack())
                                .buildWithArea(ingredient.x(), ingredient.y(), 18, 18);
                    }
                });
    }
}
