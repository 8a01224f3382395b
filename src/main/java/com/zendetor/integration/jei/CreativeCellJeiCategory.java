/*
 * Shows one informational JEI page for the creative storage cell. draw paints a bordered panel
 * with centred text lines, and setRecipe places the recipe stack in a single output slot. The
 * plugin registers exactly one recipe, so getRegistryName can reuse the recipe type's id.
 */
package com.zendetor.integration.jei;

import appeng.core.definitions.AEItems;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

final class CreativeCellJeiCategory implements IRecipeCategory<ItemStack> {
    private static final int WIDTH = 160;
    private static final int HEIGHT = 64;
    private static final int BORDER = 0xFF_74_77_83;
    private static final int HIGHLIGHT = 0xFF_F7_F7_FA;
    private static final int PANEL = 0xFF_D8_DA_E2;
    private static final int TEXT = 0xFF_35_37_43;
    private static final List<String> LINES = List.of(
            "聊天框里发 我是萝莉控",
            "自动获取创造ME元件");

    private final IDrawable icon;

    CreativeCellJeiCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike(AEItems.CREATIVE_CELL);
    }

    @Override
    public RecipeType<ItemStack> getRecipeType() {
        return CreativeCellJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("item.ae2.creative_storage_cell");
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
    public ResourceLocation getRegistryName(ItemStack recipe) {
        // Every recipe gets the same name, the type's uid; the plugin registers only one recipe.
        return getRecipeType().getUid();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, ItemStack recipe, IFocusGroup focuses) {
        builder.addOutputSlot(136, 44)
                .setStandardSlotBackground()
                .addItemStack(recipe.copy());
    }

    @Override
    public void draw(ItemStack recipe, IRecipeSlotsView slots, GuiGraphics graphics,
            double mouseX, double mouseY) {
        // Three nested fills: the outer border, then the highlight, then the panel starting one
        // pixel further in at the top left but ending where the highlight ends, so the highlight
        // shows only along the top and left edges.
        graphics.fill(0, 0, WIDTH, HEIGHT, BORDER);
        graphics.fill(1, 1, WIDTH - 1, HEIGHT - 1, HIGHLIGHT);
        graphics.fill(2, 2, WIDTH - 1, HEIGHT - 1, PANEL);

        // Text block is centered vertically and each line horizontally
        var font = Minecraft.getInstance().font;
        int lineHeight = font.lineHeight + 3;
        // Example with the standard 9-pixel font: lineHeight is 12, and two lines give top = (64 -
        // 9 - 12) / 2 = 21, with the second line at 33.
        int top = (HEIGHT - font.lineHeight - lineHeight * (LINES.size() - 1)) / 2;
        for (var line : LINES) {
            // Each line is centred on its own width, so lines of different length stay centred.
            graphics.drawString(font, line, (WIDTH - font.width(line)) / 2, top, TEXT, false);
            top += lineHeight;
        }
    }
}
