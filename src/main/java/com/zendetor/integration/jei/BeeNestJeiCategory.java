/*
 * JEI category for bee nest entries. Each input ingredient gets its own slot in a vertical column,
 * shown at its required amount, and the single output sits to the right. A tick timer drives a
 * FactoryProgressMask over the background in an eight-second loop. Hovering that mask region shows
 * the cycle length and the entry's fee.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.beenest.BeeNestRecipes;
import com.zendetor.client.FactoryProgressMask;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import mezz.jei.api.gui.ITickTimer;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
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
import net.minecraft.world.item.crafting.Ingredient;

public final class BeeNestJeiCategory implements IRecipeCategory<BeeNestRecipes.Entry> {
    public static final ResourceLocation TEXTURE = ResourceLocation.parse("ae2mm:textures/gui/jei/ae_bee_nest_jei.png");
    /**
     * 160 ticks, which is 8 seconds at 20 ticks per second.
     */
    private static final int CYCLE_TICKS = 8 * 20;

    private final IDrawable icon;
    private final ITickTimer timer;
    /**
     * Created on the first draw and then reused for every entry drawn by this category instance.
     */
    private FactoryProgressMask progress;

    public BeeNestJeiCategory(IGuiHelper gui) {
        icon = gui.createDrawableItemLike(ModBlocks.AE_BEE_NEST.get());
        // Counts up from 0 to 160 over 160 ticks, then restarts.
        timer = gui.createTickTimer(CYCLE_TICKS, CYCLE_TICKS, false);
    }

    @Override
    public RecipeType<BeeNestRecipes.Entry> getRecipeType() {
        return BeeNestJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.ae2mm.ae_bee_nest");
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
    public ResourceLocation getRegistryName(BeeNestRecipes.Entry recipe) {
        return recipe.id();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, BeeNestRecipes.Entry recipe, IFocusGroup focuses) {
        // inputs and amounts are read by the same index. Input n goes at y = 31 + n * 18, so
        // inputs 0, 1 and 2 land at y = 31, 49 and 67.
        for (int index = 0; index < recipe.inputs().size(); index++) {
            Ingredient ingredient = recipe.inputs().get(index);
            int amount = recipe.amounts().get(index);
            builder.addSlot(RecipeIngredientRole.INPUT, 44, 31 + index * 18)
                    .addItemStacks(Arrays.stream(ingredient.getItems())
                            .filter(ingredient::test)
                            .map(stack -> stack.copyWithCount(amount))
                            .toList());
        }
        // The output sits at y = 49, level with the second input row.
        builder.addSlot(RecipeIngredientRole.OUTPUT, 116, 49).addItemStack(recipe.output());
    }

    @Override
    public void draw(BeeNestRecipes.Entry recipe, IRecipeSlotsView slots, GuiGraphics graphics,
            double mouseX, double mouseY) {
        graphics.blit(TEXTURE, 0, 0, 0, 0, getWidth(), getHeight(), 256, 256);
        if (progress == null) {
            progress = new FactoryProgressMask(TEXTURE, 76, 47, 24, 20);
        }
        // Fill fraction is timer value over 160. For example, 40 ticks draws the mask a quarter
        // full.
        progress.draw(graphics, 0, 0, timer.getValue() / (float) CYCLE_TICKS);
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, BeeNestRecipes.Entry recipe, IRecipeSlotsView slots,
            double mouseX, double mouseY) {
        // Reacts only inside x 76–99 and y 47–66, the same 24×20 box as the progress mask.
        if (mouseX < 76 || mouseX >= 100 || mouseY < 47 || mouseY >= 67) {
            return;
        }
        // Cycle length shown in seconds
        tooltip.add(Component.translatable("gui.ae2mm.latex.jei.time", CYCLE_TICKS / 20));
        // The fee is formatted with Locale.ROOT grouping, so 1500 reads "1,500".
        tooltip.add(Component.translatable("gui.ae2mm.latex.jei.energy",
                NumberFormat.getNumberInstance(Locale.ROOT).format(recipe.fee())));
    }
}
