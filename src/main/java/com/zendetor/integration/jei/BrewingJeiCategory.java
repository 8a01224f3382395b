/*
 * Shows one brewing recipe entry in JEI as a 176 by 100 panel with three bottle inputs, three
 * outputs, an optional ingredient slot, a water gauge and a progress arrow. The plugin builds it
 * with JEI's gui helper. JEI then calls setRecipe to place the slots for each entry, draw on every
 * frame and getTooltipStrings on hover. One tick timer is shared by all entries to animate the
 * arrow, and the cost tooltip uses the same 400-tick figure.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.brewing.BrewingRecipes;
import com.zendetor.client.BrewingVisuals;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.ITickTimer;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class BrewingJeiCategory implements IRecipeCategory<BrewingRecipes.Entry> {
    /**
     * Background sheet drawn at the panel origin in draw: the 176 by 100 region at its top-left
     * corner is read from a 256 by 256 texture.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ae2mm", "textures/gui/jei/ae_brewing_jei.png");
    private final IDrawable icon;
    private final ITickTimer timer;

    public BrewingJeiCategory(IGuiHelper gui) {
        icon = gui.createDrawableItemLike(ModBlocks.AE_BREWING.get());
        // Counts up from 0 to 400 over 400 ticks and then restarts, so one unit is one tick, and
        // draw divides by 400 to get the arrow fraction.
        timer = gui.createTickTimer(400, 400, false);
    }

    @Override
    public RecipeType<BrewingRecipes.Entry> getRecipeType() {
        return BrewingJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable(
                "block.ae2mm.ae_brewing");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return 176;
    }

    @Override
    public int getHeight() {
        return 100;
    }

    @Override
    public ResourceLocation getRegistryName(BrewingRecipes.Entry recipe) {
        // JEI identifies each entry by the entry's own id.
        return recipe.id();
    }

    @Override
    public void setRecipe(
            IRecipeLayoutBuilder builder, BrewingRecipes.Entry r, IFocusGroup f) {
        // Moves the transfer button to x 180, just past the right edge of the 176-wide panel.
        builder.moveRecipeTransferButton(180, 85);
        // Three columns 18 pixels apart: inputs at x 62, 80, 98 on row 18 and outputs at x 71, 89,
        // 107 on row 74. Each slot shows a single item whatever the entry's stack count.
        for (int slot = 0; slot < 3; slot++) {
            builder
                    .addSlot(RecipeIngredientRole.INPUT, 62 + slot * 18, 18)
                    .setSlotName("bottle_" + slot)
                    .addItemStack(r.input().copyWithCount(1));
            builder
                    .addSlot(RecipeIngredientRole.OUTPUT, 71 + slot * 18, 74)
                    .setSlotName("output_" + slot)
                    .addItemStack(r.output().copyWithCount(1));
        }
        // The ingredient slot is added only when the entry has one, at x 116, which is the next
        // 18-pixel step after the third bottle at 98.
        if (!r.ingredient().isEmpty()) {
            builder
                    .addSlot(RecipeIngredientRole.INPUT, 116, 18)
                    .setSlotName("ingredient")
                    .addItemStack(r.ingredient().copyWithCount(1));
        }
    }

    @Override
    public void draw(BrewingRecipes.Entry r, IRecipeSlotsView v, GuiGraphics g, double x, double y) {
        g.blit(TEXTURE, 0, 0, 0, 0, 176, 100, 256, 256);
        BrewingVisuals.water(g, 16, 18);
        // Free entries show a full arrow. Otherwise the fraction is the timer value over 400, so a
        // value of 100 draws a quarter arrow.
        BrewingVisuals.progress(g, 86, 43,
                r.free() ? 1.0 : timer.getValue() / 400D);
    }

    @Override
    public List<Component> getTooltipStrings(
            BrewingRecipes.Entry r, IRecipeSlotsView v, double x, double y) {
        // This box is 24 by 24 at 86, 43, the same spot where the arrow is drawn. The energy is
        // formatted with root-locale grouping, so 12000 shows as 12,000. The second argument is 1
        // for free entries and 400 otherwise.
        if (x >= 86 && x < 110 && y >= 43 && y < 67)
            return List.of(Component.translatable(
                    "gui.ae2mm.brewing.jei.cost",
                    NumberFormat.getNumberInstance(Locale.ROOT).format(r.energy()),
                    r.free() ? 1 : 400));
        // A 16 by 72 box starting at the gauge's draw point of 16, 18. It always reports a full
        // tank in fixed text.
        if (x >= 16 && x < 32 && y >= 18 && y < 90)
            return List.of(
                    Component.translatable("block.minecraft.water"),
                    Component.literal("8000 / 8000 mB"),
                    Component.translatable(
                            "gui.ae2mm.brewing.sealed_water"));
        // No tooltip anywhere else on the panel.
        return List.of();
    }
}
