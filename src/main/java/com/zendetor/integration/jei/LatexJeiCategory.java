/*
 * Shows the two shapes a LatexJeiRecipe can take and picks between them with recipe.extraction():
 * extraction takes logs and outputs latex, while rubber takes latex and water and outputs rubber.
 * setRecipe places fluid tanks with a graduation overlay, plus a log slot or a rubber slot
 * depending on the kind. draw paints the background and an 80-tick progress animation shaped by
 * the kind, then writes the title, the time in seconds and the energy cost.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.latex.LatexRecipes;

import java.text.NumberFormat;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** JEI category showing latex extraction and rubber recipes. */
public final class LatexJeiCategory implements IRecipeCategory<LatexJeiRecipe> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ae2mm",
            "textures/gui/jei/ae_latex_extraction_processor_jei.png");
    /**
     * Eleven one-pixel marks 5 pixels apart, from y + 3 down to y + 53, aligned to the right edge
     * of the 14-pixel tank. Even indices are 2 wide and odd ones 4 wide; for example, index 1
     * fills x + 10..x + 14 at y + 8.
     */
    private static final IDrawable GRADUATIONS = new IDrawable() {
        @Override
        public int getWidth() {
            return 14;
        }

        @Override
        public int getHeight() {
            return 56;
        }

        @Override
        public void draw(GuiGraphics graphics, int xOffset, int yOffset) {
            for (int index = 0; index < 11; index++) {
                int width = index % 2 == 0 ? 2 : 4;
                graphics.fill(xOffset + 14 - width, yOffset + 3 + index * 5,
                        xOffset + 14, yOffset + 4 + index * 5, 0xFFF2F2F2);
            }
        }
    };
    private final IDrawable icon;
    private final ITickTimer timer;

    public LatexJeiCategory(IGuiHelper helper) {
        this.icon = helper.createDrawableItemLike(ModBlocks.AE_LATEX_EXTRACTION_PROCESSOR.get());
        // Counts up from 0 to 80 over 80 ticks, and draw() divides it by 80.
        this.timer = helper.createTickTimer(80, 80,
                false);
    }

    @Override
    public RecipeType<LatexJeiRecipe> getRecipeType() {
        return LatexJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.ae2mm.ae_latex_extraction_processor");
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
        return 140;
    }

    @Override
    public ResourceLocation getRegistryName(LatexJeiRecipe recipe) {
        return recipe.id();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, LatexJeiRecipe recipe, IFocusGroup focuses) {
        builder.moveRecipeTransferButton(151,
                26);
        // LatexJeiRecipe.get returns no recipes when this lookup gives the empty fluid, so the
        // category is only handed recipes built while latex is registered.
        var fluid = BuiltInRegistries.FLUID.get(LatexRecipes.LATEX);
        // Latex is the output of extraction and an input of rubber, and in both cases it uses the
        // tank at x = 17.
        fluid(builder, recipe.extraction() ? RecipeIngredientRole.OUTPUT : RecipeIngredientRole.INPUT, "latex",
                17, fluid, recipe.latex());
        if (recipe.extraction()) {
            builder.addSlot(RecipeIngredientRole.INPUT, 16, 113)
                    .setSlotName("log").addItemStacks(recipe.logs());
            // Extraction recipes have no water tank and no rubber slot.
            return;
        }
        fluid(builder, RecipeIngredientRole.INPUT, "water", 45, Fluids.WATER, recipe.water());
        builder.addSlot(RecipeIngredientRole.OUTPUT, 138, 57)
                .setSlotName("rubber").addItemStack(recipe.result());
    }

    /**
     * Each tank is a 14x56 gauge at y = 37 with a capacity of at least 16000. For example, 1000
     * fills one sixteenth of it, and 20000 raises the capacity so the tank draws full.
     */
    private static void fluid(IRecipeLayoutBuilder builder, RecipeIngredientRole role, String name, int x,
            Fluid fluid, int amount) {
        builder.addSlot(role, x, 37).setSlotName(name)
                .addFluidStack(fluid, amount).setFluidRenderer(Math.max(16000, amount), false, 14, 56)
                .setOverlay(GRADUATIONS, 0, 0);
    }

    @Override
    public void draw(LatexJeiRecipe recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
        graphics.blit(TEXTURE, 0, 0, 0.0F, 0.0F, getWidth(), getHeight(), 256, 256);
        float progress = timer.getValue() / 80.0F;
        if (recipe.extraction()) {
            // The extraction arrow grows left to right up to 48 pixels; at a timer value of 40 it
            // is 24 pixels wide.
            int width = (int) (48.0F * progress);
            if (width > 0) {
                graphics.blit(TEXTURE, 76, 47,
                        184.0F, 8.0F, width,
                        36, 256, 256);
            }
        } else {
            // The rubber bar grows upward from y = 73. Its source row starts at 68 - height, so
            // the bottom of the sprite stays fixed; for example, a timer value of 60 gives a
            // height of 12, drawn from y = 61.
            int height = (int) (16.0F * progress);
            if (height > 0) {
                graphics.blit(TEXTURE, 162,
                        73 - height,
                        184.0F,
                        68 - height, 4,
                        height, 256, 256);
            }
        }
        var font = Minecraft.getInstance().font;
        graphics.drawString(font, text(recipe.extraction() ? "extraction" : "rubber"), 8, 12,
                -12501164, false);
        // Integer division turns ticks into whole seconds, so 30 ticks shows as 1.
        graphics.drawString(font, text("time", recipe.ticks() / 20), 76, 90,
                -12501164, false);
        // Locale.ROOT groups digits with commas no matter the client's locale, so 8000 shows as
        // 8,000.
        graphics.drawString(font, text("energy", NumberFormat.getNumberInstance(Locale.ROOT).format(recipe.energy())),
                76, 103, -12501164, false);
    }

    private static Component text(String key, Object... values) {
        // Every label key shares the gui.ae2mm.latex.jei. prefix, followed by the given suffix.
        return Component.translatable("gui.ae2mm.latex.jei." + key, values);
    }
}
