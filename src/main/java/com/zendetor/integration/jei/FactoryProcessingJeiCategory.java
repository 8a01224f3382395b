/*
 * Defines how JEI lays out and draws factory processing recipes: a background texture, up to nine
 * input and nine output slots in 3×3 grids, an animated progress mask and an energy tooltip.
 * setRecipe places the slots and gives fluid and chemical cells renderers scaled to their largest
 * alternative. draw blits the texture and then the progress mask on each frame. getTooltip reports
 * either the recipe's own energy cost or the fixed round cost. Recipes failing fits() are not
 * handled by this category.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.client.FactoryProgressMask;
import com.zendetor.factory.FactoryEnergy;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import mekanism.api.chemical.ChemicalStack;
import mekanism.client.recipe_viewer.jei.ChemicalStackRenderer;
import mekanism.client.recipe_viewer.jei.MekanismJEI;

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

public final class FactoryProcessingJeiCategory implements IRecipeCategory<FactoryProcessingJeiRecipe> {
    private static final ResourceLocation TEXTURE =
        ResourceLocation.fromNamespaceAndPath("ae2mm", "textures/gui/jei/ae_factory_jei.png");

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

    public FactoryProcessingJeiCategory(IGuiHelper guiHelper) {
        this.icon = guiHelper.createDrawableItemLike(ModBlocks.AE_FACTORY_CONTROLLER.get());
        // Counts up from 0 to 160 over a 160-tick cycle without reversing; draw reads it as a
        // fraction.
        this.timer = guiHelper.createTickTimer(160, 160, false);
    }

    @Override
    public RecipeType<FactoryProcessingJeiRecipe> getRecipeType() {
        return FactoryJeiPlugin.PROCESSING_TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("gui.ae2mm.factory_jei.processing");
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
    public ResourceLocation getRegistryName(FactoryProcessingJeiRecipe recipe) {
        return recipe.id();
    }

    @Override
    public boolean isHandled(FactoryProcessingJeiRecipe recipe) {
        // Recipes failing fits() are not handled here, so setRecipe sees 1–9 cells per side, none
        // empty.
        return recipe.fits();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, FactoryProcessingJeiRecipe recipe, IFocusGroup focuses) {
        // JEI owns and renders the transfer button; this call only positions it.
        builder.moveRecipeTransferButton(181, 34);

        slots(builder, recipe.inputs(), RecipeIngredientRole.INPUT, INPUT_X);
        slots(builder, recipe.outputs(), RecipeIngredientRole.OUTPUT, OUTPUT_X);
    }

    private static void slots(
        IRecipeLayoutBuilder builder,
        List<FactoryProcessingJeiRecipe.Cell> cells,
        RecipeIngredientRole role,
        int originX
    ) {
        for (int index = 0; index < cells.size(); index++) {
            List<?> alternatives = cells.get(index).alternatives();
            // Fills rows of three: index 4 lands at column 1, row 1, so x = originX + 18 and y =
            // 57 + 18 = 75.
            var slot = builder.addSlot(
                    role,
                    originX + (index % 3) * SLOT_SPACING,
                    SLOT_Y + (index / 3) * SLOT_SPACING
                )
                .setSlotName(role.name().toLowerCase(Locale.ROOT) + "_" + index)
                .addIngredientsUnsafe(alternatives);

            // Fluid and chemical cells get a renderer scaled to their largest alternative.
            if (alternatives.getFirst() instanceof FluidStack) {
                // The capacity is the largest amount, so that alternative fills the slot. Every
                // alternative must be a FluidStack or the cast throws. orElse(1) is not reached,
                // because getFirst already needs an element.
                long maximum = alternatives.stream()
                    .mapToLong(value -> ((FluidStack) value).getAmount())
                    .max()
                    .orElse(1);
                slot.setFluidRenderer(maximum, false, 16, 16);
            } else if (alternatives.getFirst() instanceof ChemicalStack) {
                long maximum = alternatives.stream()
                    .mapToLong(value -> ((ChemicalStack) value).getAmount())
                    .max()
                    .orElse(1);
                slot.setCustomRenderer(
                    MekanismJEI.TYPE_CHEMICAL,
                    new ChemicalStackRenderer(maximum, 16, 16)
                );
                // Adds the displayed chemical's amount as an extra tooltip line, with grouping
                // from the ROOT locale.
                slot.addRichTooltipCallback((view, tooltip) -> view
                    .getDisplayedIngredient(MekanismJEI.TYPE_CHEMICAL)
                    .ifPresent(value -> tooltip.add(Component.translatable(
                        "gui.ae2mm.factory_jei.chemical_amount",
                        NumberFormat.getIntegerInstance(Locale.ROOT).format(value.getAmount())
                    ))));
            }
        }
    }

    @Override
    public void draw(
        FactoryProcessingJeiRecipe recipe,
        IRecipeSlotsView slots,
        GuiGraphics graphics,
        double mouseX,
        double mouseY
    ) {
        // Draws the full 209×167 layout from a 256×256 texture.
        graphics.blit(TEXTURE, 0, 0, 0, 0, getWidth(), getHeight(), 256, 256);

        if (progress == null) {
            progress = new FactoryProgressMask(TEXTURE, 80, 65, 48, 36);
        }
        // The fraction rises from 0 to 1 each cycle; a timer value of 40 passes 0.25.
        progress.draw(graphics, 0, 0, timer.getValue() / 160f);
    }

    @Override
    public void getTooltip(
        ITooltipBuilder tooltip,
        FactoryProcessingJeiRecipe recipe,
        IRecipeSlotsView slots,
        double mouseX,
        double mouseY
    ) {
        // Only the box from (84,69) to (124,97) shows the energy tooltip.
        if (mouseX >= 84 && mouseX < 124 && mouseY >= 69 && mouseY < 97) {
            tooltip.add(Component.translatable("gui.ae2mm.factory_jei.operation"));
            // A negative value means the recipe has no native cost, as the three-argument
            // constructor sets -1; zero still shows as a native cost.
            if (recipe.nativeEnergyAE() >= 0) {
                tooltip.add(Component.translatable(
                    "gui.ae2mm.factory_jei.native_cost",
                    NumberFormat.getNumberInstance(Locale.ROOT).format(recipe.nativeEnergyAE())
                ));
            } else {
                tooltip.add(Component.translatable(
                    "gui.ae2mm.factory_jei.round_cost",
                    NumberFormat.getIntegerInstance(Locale.ROOT).format(FactoryEnergy.ROUND_COST)
                ));
            }
        }
    }
}
