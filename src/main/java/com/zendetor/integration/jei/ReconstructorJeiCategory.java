/*
 * Shows atomic reconstructor display recipes in JEI. It uses one input slot that cycles through
 * all the display's input stacks and one output slot holding match().output(). draw paints the
 * 120×48 background and a progress mask that loops every 20 ticks.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.FactoryProgressMask;
import com.zendetor.reconstructor.ReconstructorRecipes;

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

public final class ReconstructorJeiCategory implements IRecipeCategory<ReconstructorRecipes.Display> {

    public static final ResourceLocation TEXTURE = ResourceLocation.parse("ae2mm:textures/gui/jei/ae_atomic_reconstructor_jei.png");
    public static final int WIDTH = 120;
    public static final int HEIGHT = 48;
    public static final int INPUT_X = 23;
    public static final int OUTPUT_X = 81;
    public static final int SLOT_Y = 16;

    private final IDrawable icon;
    private final ITickTimer timer;
    /**
     * Created on the first draw and reused afterwards.
     */
    private FactoryProgressMask progress;

    public ReconstructorJeiCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike(ModBlocks.AE_ATOMIC_RECONSTRUCTOR.get());
        // Counts up from 0 to 20 over 20 ticks and then restarts.
        this.timer = gui.createTickTimer(20, 20, false);
    }

    @Override
    public RecipeType<ReconstructorRecipes.Display> getRecipeType() {
        return ReconstructorJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.ae2mm.ae_atomic_reconstructor");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public ResourceLocation getRegistryName(ReconstructorRecipes.Display recipe) {
        return recipe.id();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, ReconstructorRecipes.Display recipe,
            IFocusGroup focuses) {
        // All input stacks share this one slot as alternatives, so JEI cycles through them.
        builder.addSlot(RecipeIngredientRole.INPUT, INPUT_X, SLOT_Y).addItemStacks(recipe.inputs());
        builder.addSlot(RecipeIngredientRole.OUTPUT, OUTPUT_X, SLOT_Y)
                .addItemStack(recipe.match().output());
    }

    @Override
    public void draw(ReconstructorRecipes.Display recipe, IRecipeSlotsView slots, GuiGraphics g,
            double mouseX, double mouseY) {
        g.blit(TEXTURE, 0, 0, 0, 0, WIDTH, HEIGHT, 256, 256);
        if (progress == null) {
            progress = new FactoryProgressMask(TEXTURE, 48, 14, 24, 20);
        }
        // The timer value becomes a fraction of the cycle, so tick 10 gives 0.5.
        progress.draw(g, 0, 0, timer.getValue() / 20f);
    }
}
