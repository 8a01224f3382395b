/*
 * Shows energizing orb recipes in JEI on a 176x100 background. It places rod catalyst slots and
 * input slots at positions from AEEnergizingMenu, and puts the output at (148, 42). draw paints
 * the background, then a progress graphic whose fraction comes from a 100-tick timer. Hovering the
 * 28x20 progress region shows the recipe's energy cost and a time line.
 */
package com.zendetor.integration.jei;

import com.zendetor.AEEnergizingMenu;
import com.zendetor.ModBlocks;
import com.zendetor.client.EnergizingVisuals;
import com.zendetor.energizing.EnergizingRecipes;

import java.util.List;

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

public final class EnergizingJeiCategory implements IRecipeCategory<EnergizingRecipes.Entry> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ae2mm", "textures/gui/jei/ae_energizing_orb_jei.png");
    private final IDrawable icon;
    private final ITickTimer timer;

    public EnergizingJeiCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike(ModBlocks.AE_ENERGIZING_ORB.get());
        // The value goes from 0 to 100, one step per tick, and restarts after 100 ticks.
        this.timer = gui.createTickTimer(100, 100, false);
    }

    @Override
    public RecipeType<EnergizingRecipes.Entry> getRecipeType() {
        return EnergizingJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.ae2mm.ae_energizing_orb");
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
    public ResourceLocation getRegistryName(EnergizingRecipes.Entry e) {
        return e.id();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder b, EnergizingRecipes.Entry e, IFocusGroup focus) {
        // Moves the transfer button to x 180, which is past the right edge of the 176-pixel-wide
        // background.
        b.moveRecipeTransferButton(180, 85);
        // Every catalyst position offers the same full rod list, so any of those rods can be shown
        // in any of these slots.
        for (int[] p : AEEnergizingMenu.positions(true)) {
            b.addSlot(RecipeIngredientRole.CATALYST, p[0], p[1]).addItemStacks(EnergizingRecipes.rods());
        }
        int[][] p = AEEnergizingMenu.positions(false);
        // Input i goes to the i-th position of positions(false). A recipe with more ingredients
        // than positions would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < e.ingredients().size(); i++) {
            b.addSlot(RecipeIngredientRole.INPUT, p[i][0], p[i][1]).addIngredients(e.ingredients().get(i));
        }
        b.addSlot(RecipeIngredientRole.OUTPUT, 148, 42).addItemStack(e.output());
    }

    @Override
    public void draw(EnergizingRecipes.Entry e, IRecipeSlotsView slots, GuiGraphics g, double x, double y) {
        // The texture size passed in (176x100) matches the drawn size, so the image is drawn pixel
        // for pixel with no scaling.
        g.blit(TEXTURE, 0, 0, 0.0F, 0.0F, 176, 100, 176, 100);
        // A timer value of 25 gives 0.25, a quarter of the progress shown.
        EnergizingVisuals.progress(g, 108, 40, timer.getValue() / 100.0);
    }

    /**
     * Lower bounds are inclusive and upper bounds exclusive: x 108 to 135 and y 40 to 59 show the
     * tooltip, while x = 136 does not. The recipe's energy goes into the cost text as a format
     * argument.
     */
    @Override
    public List<Component> getTooltipStrings(EnergizingRecipes.Entry e, IRecipeSlotsView slots, double x, double y) {
        // Same region (108, 40, 28, 20) as the recipe click area in EnergizingJeiPlugin.
        return x >= 108 && x < 136 && y >= 40 && y < 60 ? List.of(Component.translatable("gui.ae2mm.energizing.cost", e.energy()), Component.translatable("gui.ae2mm.energizing.time")) : List.of();
    }
}
