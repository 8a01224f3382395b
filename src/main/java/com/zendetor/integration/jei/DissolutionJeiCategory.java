/*
 * Shows dissolution chamber recipes in JEI when their item inputs fit the chamber's input slots.
 * setRecipe places item inputs at the menu's slot positions, an optional input fluid tank, the
 * item output split over up to three slots and an optional output fluid tank. draw paints the
 * background, a progress bar driven by the tick timer, and text for time and energy. Both tanks go
 * through the fluid helper, which scales the fill against the processor capacity and overlays a
 * gauge from the machine GUI texture.
 */
package com.zendetor.integration.jei;

import com.zendetor.DissolutionChamberBlockEntity;
import com.zendetor.DissolutionChamberMenu;
import com.zendetor.ModBlocks;
import com.zendetor.dissolution.DissolutionProcessor;
import com.zendetor.dissolution.DissolutionRecipes;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.ITickTimer;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidStack;

public final class DissolutionJeiCategory implements IRecipeCategory<DissolutionRecipes.Entry> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/jei/ae_dissolution_chamber_jei.png");
    private static final ResourceLocation GUI = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/ae_dissolution_chamber_gui.png");

    private final IDrawable icon;
    private final ITickTimer timer;

    public DissolutionJeiCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike(ModBlocks.AE_DISSOLUTION_CHAMBER_FRONT.get());
        // Counts up from 0 to 160 over 160 ticks and restarts; draw maps the value onto the
        // 24-pixel bar.
        this.timer = gui.createTickTimer(160, 160, false);
    }

    @Override
    public RecipeType<DissolutionRecipes.Entry> getRecipeType() {
        return DissolutionJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.ae2mm.ae_dissolution_chamber_front");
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
    public ResourceLocation getRegistryName(DissolutionRecipes.Entry recipe) {
        return recipe.id();
    }

    @Override
    public boolean isHandled(DissolutionRecipes.Entry recipe) {
        // Recipes with more item inputs than the chamber has input slots are hidden.
        return recipe.displayInputs().size() <= DissolutionChamberBlockEntity.INPUT_COUNT;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, DissolutionRecipes.Entry recipe,
            IFocusGroup focuses) {
        // x 180 is past the 176-pixel width, placing the transfer button outside the drawn area.
        builder.moveRecipeTransferButton(180, 85);
        var inputs = recipe.displayInputs();
        // Repeats the isHandled check so indexing into INPUT_POSITIONS cannot run past the array.
        if (inputs.size() > DissolutionChamberBlockEntity.INPUT_COUNT) {
            return;
        }
        for (int i = 0; i < inputs.size(); i++) {
            // Each entry holds an x and y, taken in the same order as the recipe's inputs.
            var slot = DissolutionChamberMenu.INPUT_POSITIONS[i];
            var input = inputs.get(i);
            builder.addSlot(RecipeIngredientRole.INPUT, slot[0], slot[1])
                    .setSlotName("input_" + i)
                    .addItemStacks(Arrays.stream(input.ingredient().getItems())
                            .filter(input.ingredient()::test)
                            .map(stack -> stack.copyWithCount(input.count()))
                            .toList());
        }
        // A null fluid means the recipe takes no fluid, so no input tank is added.
        if (recipe.fluid() != null) {
            fluid(builder, RecipeIngredientRole.INPUT, "input_fluid", 50, 39, 14,
                    Arrays.stream(recipe.fluid().getFluids()).map(FluidStack::copy).toList());
        }
        if (!recipe.output().isEmpty()) {
            // Split the output over up to three stacked slots
            int remaining = recipe.output().getCount();
            // Example: an output of 150 with a max stack size of 64 fills slots with 64, 64 and
            // 22; any amount above three full slots is not shown.
            int limit = Math.min(64, recipe.output().getMaxStackSize());
            for (int i = 0; remaining > 0 && i < 3; i++) {
                int count = Math.min(remaining, limit);
                remaining -= count;
                builder.addSlot(RecipeIngredientRole.OUTPUT, 127, 21 + 18 * i)
                        .setSlotName("output_" + i)
                        .addItemStack(recipe.output().copyWithCount(count));
            }
        }
        if (!recipe.outputFluid().isEmpty()) {
            fluid(builder, RecipeIngredientRole.OUTPUT, "output_fluid", 150, 22, 50,
                    List.of(recipe.outputFluid().copy()));
        }
    }

    /**
     * Adds a tank slot 14 wide and height tall, with the fill drawn relative to
     * DissolutionProcessor.CAPACITY. The overlay uses the 14-tall gauge at u 184 for the small
     * input tank and the one at u 208 for any other height, such as the 50-tall output tank.
     */
    private static void fluid(IRecipeLayoutBuilder builder, RecipeIngredientRole role, String name,
            int x, int y, int height, List<FluidStack> choices) {
        builder.addSlot(role, x, y)
                .setSlotName(name)
                .addIngredients(NeoForgeTypes.FLUID_STACK, choices)
                        .setFluidRenderer(DissolutionProcessor.CAPACITY, false, 14, height)
                        .setOverlay(new IDrawable() {
                    @Override
                    public int getWidth() {
                        return 14;
                    }

                    @Override
                    public int getHeight() {
                        return height;
                    }

                    @Override
                    public void draw(GuiGraphics graphics, int slotX, int slotY) {
                        graphics.blit(GUI, slotX, slotY, height == 14 ? 184 : 208, 36, 14, height, 256, 256);
                    }
                }, 0, 0);
    }

    @Override
    public void draw(DissolutionRecipes.Entry recipe, IRecipeSlotsView slots, GuiGraphics graphics,
            double mouseX, double mouseY) {
        graphics.blit(TEXTURE, 0, 0, 0, 0, 176, 100, 256, 256);
        // Integer math: at timer value 80 the bar is 24 * 80 / 160 = 12 pixels wide, and at 0
        // nothing is drawn.
        int flame = 24 * timer.getValue() / 160;
        if (flame > 0) {
            graphics.blit(GUI, 94, 36, 184, 8, flame, 18, 256, 256);
        }
        var font = Minecraft.getInstance().font;
        // The time shown is the constant 8 for every recipe, not a value read from the recipe.
        graphics.drawString(font, Component.translatable("gui.ae2mm.latex.jei.time",
                8), 8, 83, 0xFF41_3F54, false);
        graphics.drawString(font, Component.translatable("gui.ae2mm.latex.jei.energy",
                NumberFormat.getNumberInstance(Locale.ROOT).format(recipe.energy())), 87, 83,
                0xFF41_3F54, false);
    }

}
