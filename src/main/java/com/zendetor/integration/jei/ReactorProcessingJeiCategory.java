/*
 * Shows reactor processing recipes in JEI. setRecipe adds one slot per input and output cell and
 * gives fluid cells a gauge. draw paints the background and an animated progress mask driven by a
 * 160-tick timer. getTooltip shows the energy cost only over a central box. isHandled drops
 * recipes that fail fits(), so every cell has at least one alternative and at most nine cells fill
 * three grid rows.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.FactoryProgressMask;

import java.text.NumberFormat;
import java.util.List;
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
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Reactor processing recipes: up to 9 inputs and 9 outputs, each laid out in a
 * 3-wide grid. Input slots start at x=13, output slots at x=144, both at y=57.
 */
public final class ReactorProcessingJeiCategory implements IRecipeCategory<ReactorProcessingJeiRecipe> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/jei/ae_factory_jei.png");
    public static final int INPUT_X = 13;
    public static final int OUTPUT_X = 144;
    public static final int SLOT_Y = 57;
    public static final int SLOT_SPACING = 18;

    private final IDrawable icon;
    private final ITickTimer timer;
    /**
     * Created on the first draw and reused afterwards.
     */
    private FactoryProgressMask progress;

    public ReactorProcessingJeiCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike(ModBlocks.AE_REACTORS_CONTROLLER.get());
        // Counts up from 0 to 160 over 160 ticks and then restarts.
        this.timer = gui.createTickTimer(160, 160, false);
    }

    @Override
    public RecipeType<ReactorProcessingJeiRecipe> getRecipeType() {
        return ReactorJeiPlugin.PROCESSING_TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("gui.ae2mm.reactor_jei.processing");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return 209;
    }

    @Override
    public int getHeight() {
        return 167;
    }

    @Override
    public ResourceLocation getRegistryName(ReactorProcessingJeiRecipe recipe) {
        return recipe.id();
    }

    @Override
    public boolean isHandled(ReactorProcessingJeiRecipe recipe) {
        return recipe.fits();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, ReactorProcessingJeiRecipe recipe,
            IFocusGroup focuses) {
        // Moves the transfer button to x 181, y 34.
        builder.moveRecipeTransferButton(176 + 5, 34);
        slots(builder, recipe.inputs(), RecipeIngredientRole.INPUT, INPUT_X);
        slots(builder, recipe.outputs(), RecipeIngredientRole.OUTPUT, OUTPUT_X);
    }

    private static void slots(IRecipeLayoutBuilder builder, List<ReactorProcessingJeiRecipe.Cell> cells,
            RecipeIngredientRole role, int originX) {
        // Cell i goes to column i % 3 and row i / 3. For example, input 4 sits at (13 + 18, 57 +
        // 18) = (31, 75) and input 8 at (49, 93).
        for (int i = 0; i < cells.size(); i++) {
            var alternatives = cells.get(i).alternatives();
            var slot = builder.addSlot(role,
                            originX + (i % 3) * SLOT_SPACING,
                            SLOT_Y + (i / 3) * SLOT_SPACING)
                    .setSlotName(role.name().toLowerCase(java.util.Locale.ROOT) + "_" + i)
                    .addIngredientsUnsafe(alternatives);
            // Only the first alternative decides whether the cell is a fluid cell, and then every
            // alternative is read as a FluidStack. The gauge capacity is the largest amount, so
            // alternatives of 250 and 1000 give a capacity of 1000.
            if (alternatives.getFirst() instanceof FluidStack) {
                // Size the fluid gauge to the largest variant amount
                var capacity = alternatives.stream()
                        .mapToLong(value -> ((FluidStack) value).getAmount())
                        .max()
                        .orElse(1);
                slot.setFluidRenderer(capacity, false, 16, 16);
            }
        }
    }

    @Override
    public void draw(ReactorProcessingJeiRecipe recipe, IRecipeSlotsView slots, GuiGraphics g, double mouseX, double mouseY) {
        // Copies the full 209×167 background from a 256×256 texture sheet.
        g.blit(TEXTURE, 0, 0, 0, 0, getWidth(), getHeight(), 256, 256);
        if (progress == null) {
            progress = new FactoryProgressMask(TEXTURE, 80, 65, 48, 36);
        }
        // The timer value becomes a fraction of the cycle, so tick 80 gives 0.5.
        progress.draw(g, 0, 0, timer.getValue() / 160f);
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, ReactorProcessingJeiRecipe recipe,
            IRecipeSlotsView recipeSlotsView, double mouseX, double mouseY) {
        // The tooltip only appears inside the 40×28 box spanning x 84 to 123 and y 69 to 96.
        // Anywhere else, nothing is added.
        if (mouseX < 84 || mouseX >= 124 || mouseY < 69 || mouseY >= 97) return;
        tooltip.add(Component.translatable("gui.ae2mm.factory_jei.operation"));
        // Locale.ROOT formatting groups digits, so an energy of 8000.0 shows as "8,000".
        tooltip.add(Component.translatable(
                "gui.ae2mm.factory_jei.round_cost",
                NumberFormat.getNumberInstance(Locale.ROOT).format(recipe.energy())));
    }
}
