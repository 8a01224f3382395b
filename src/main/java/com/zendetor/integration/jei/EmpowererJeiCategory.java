/*
 * Shows empowerer recipes in JEI as five input slots in a plus shape, one output slot on the right
 * and a progress arrow drawn over a background texture. setRecipe pairs each entry of INPUTS with
 * the ingredient and amount at the same index and places the output last. draw paints the
 * background on every frame, then a FactoryProgressMask that is built on the first draw and kept
 * afterwards. The mask gets a fraction taken from an 80-tick timer, so the arrow fills over 80
 * ticks and then starts again.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.FactoryProgressMask;
import com.zendetor.empowerer.EmpowererRecipes;

import java.util.Arrays;

import mezz.jei.api.gui.ITickTimer;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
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

/**
 * Shows the five inputs as a plus shape, the output on the right
 * and an arrow that fills as the empowerer works.
 */
public final class EmpowererJeiCategory implements IRecipeCategory<EmpowererRecipes.Entry> {
    public static final ResourceLocation TEXTURE = ResourceLocation.parse("ae2mm:textures/gui/jei/ae_empowerer_jei.png");
    public static final int WIDTH = 136;
    public static final int HEIGHT = 72;
    // input slot origins: centre (31,28), left (13,28), top (31,10), right (49,28), bottom (31,46)
    private static final int[][] INPUTS = {{31, 28}, {13, 28}, {31, 10}, {49, 28}, {31, 46}};

    private final IDrawable icon;
    private final ITickTimer timer;
    /**
     * Starts as null and is set on the first draw call. Later draws reuse the same mask for every
     * recipe this category shows.
     */
    private FactoryProgressMask progress;

    public EmpowererJeiCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike(ModBlocks.AE_EMPOWERER.get());
        // Counts up from 0 to 80, one step per tick, and restarts after 80 ticks. draw divides the
        // value by 80, so it becomes a fraction from 0 to 1.
        this.timer = gui.createTickTimer(80, 80, false);
    }

    @Override public RecipeType<EmpowererRecipes.Entry> getRecipeType() { return EmpowererJeiPlugin.TYPE; }
    @Override public Component getTitle() { return Component.translatable("block.ae2mm.ae_empowerer"); }
    @Override public IDrawable getIcon() { return icon; }
    @Override public int getWidth() { return WIDTH; }
    @Override public int getHeight() { return HEIGHT; }
    /**
     * JEI identifies each recipe by the entry's own id.
     */
    @Override public ResourceLocation getRegistryName(EmpowererRecipes.Entry recipe) { return recipe.id(); }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, EmpowererRecipes.Entry recipe, IFocusGroup focuses) {
        // Index i links INPUTS[i] to ingredients().get(i) and amounts().get(i), in the order
        // centre, left, top, right, bottom. Both lists need at least five elements, or get throws.
        for (int i = 0; i < INPUTS.length; i++) {
            int[] position = INPUTS[i];
            IRecipeSlotBuilder slot = builder.addSlot(RecipeIngredientRole.INPUT, position[0], position[1]);
            int amount = recipe.amounts().get(i);
            // With an amount of 1 the ingredient is shown unchanged. With any other amount, each
            // matching stack is copied with that count: an amount of 4 shows every alternative as
            // a stack of 4.
            if (amount == 1) {
                slot.addIngredients(recipe.ingredients().get(i));
            } else {
                slot.addItemStacks(Arrays.stream(recipe.ingredients().get(i).getItems())
                        .map(stack -> stack.copyWithCount(amount))
                        .toList());
            }
        }
        // The output slot sits to the right of the arrow, level with the centre input (y 28).
        builder.addSlot(RecipeIngredientRole.OUTPUT, 107, 28).addItemStack(recipe.output());
    }

    @Override
    public void draw(EmpowererRecipes.Entry recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
        // Copies the top-left 136x72 pixels of a 256x256 texture sheet onto the full category
        // area.
        graphics.blit(TEXTURE, 0, 0, 0.0F, 0.0F, WIDTH, HEIGHT, 256, 256);
        if (progress == null) {
            // The mask is built here, on first use, not in the constructor.
            progress = new FactoryProgressMask(TEXTURE, 74, 26, 24, 20);
        }
        // A timer value of 40 gives 40 / 80 = 0.5, so the arrow is drawn half full.
        progress.draw(graphics, 0, 0, timer.getValue() / (float) 80.0);
    }
}
