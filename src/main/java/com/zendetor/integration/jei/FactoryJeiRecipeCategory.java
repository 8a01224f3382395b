/*
 * Shows the factory structure entry in JEI, with a structure preview on the left and a material
 * grid on the right. setRecipe adds one input slot per material and a named writable book as
 * output. createRecipeExtras then puts the input slots under a scrolling grid widget and adds a
 * rotatable preview. The scroll state is shared by the grid widget and its scroll handler, and the
 * rotation state by the preview widget and its input handler. draw paints the two background
 * textures behind all of this.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/// Factory materials in a scrollable grid next to a rotatable structure preview.
public final class FactoryJeiRecipeCategory implements IRecipeCategory<FactoryJeiRecipe> {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("ae2mm", "textures/gui/jei/ae_factory_jei_1.png");
    private static final ResourceLocation MATERIALS =
            ResourceLocation.fromNamespaceAndPath("ae2mm", "textures/gui/jei/ae_factory_jei_2.png");
    /**
     * Category size in GUI pixels. The background texture is drawn at this size.
     */
    private static final int WIDTH = 183;
    private static final int HEIGHT = 126;
    /**
     * Top-left of the material panel texture.
     */
    private static final int MATERIAL_X = 116;
    private static final int MATERIAL_Y = 10;
    private static final int MATERIAL_COLUMNS = 3;
    private static final int MATERIAL_ROWS = 6;
    /**
     * Preview bounds, used for both the preview widget and its input handler, so drawing and drag
     * input cover the same rectangle.
     */
    private static final int PREVIEW_X = 5;
    private static final int PREVIEW_Y = 7;
    private static final int PREVIEW_WIDTH = 107;
    private static final int PREVIEW_HEIGHT = 119;

    private final IDrawable icon;

    public FactoryJeiRecipeCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike((ItemLike) ModBlocks.AE_FACTORY_PATTERN.get());
    }

    @Override
    public RecipeType<FactoryJeiRecipe> getRecipeType() {
        return FactoryJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("gui.ae2mm.factory_jei.title");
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
    public ResourceLocation getRegistryName(FactoryJeiRecipe recipe) {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "ae_factory_structure");
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, FactoryJeiRecipe recipe, IFocusGroup focuses) {
        for (int i = 0; i < recipe.materials().size(); i++) {
            var material = recipe.materials().get(i);
            // Slots start at 0,0 because the grid widget moves them to their grid cells or
            // off-screen.
            builder.addSlot(RecipeIngredientRole.INPUT, 0, 0)
                    .setSlotName("material_" + i)
                    .addItemStack(new ItemStack(material.block(), material.count()));
        }
        var book = new ItemStack(Items.WRITABLE_BOOK);
        // The output book gets a fixed custom name literal instead of a translation key.
        book.set(DataComponents.CUSTOM_NAME, Component.literal("AE通用工厂"));
        builder.addSlot(RecipeIngredientRole.OUTPUT, 7, 107)
                .setSlotName("structure_pattern_output")
                .addItemStack(book);
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder extras, FactoryJeiRecipe recipe, IFocusGroup focuses) {
        // Only input slots are material slots, so the output book stays out of the scroll grid.
        List<IRecipeSlotDrawable> materialSlots = extras.getRecipeSlots().getSlots().stream()
                .filter(slot -> slot.getRole() == RecipeIngredientRole.INPUT)
                .toList();
        // The scroll range is set by the number of material slots.
        FactoryMaterialScroll scroll = new FactoryMaterialScroll(materialSlots.size());
        // Handing the slots to the slotted widget lets the widget draw them and report hover for
        // them.
        extras.addSlottedWidget(new FactoryMaterialGridWidget(materialSlots, scroll), materialSlots);
        extras.addGuiEventListener(new FactoryMaterialScrollHandler(scroll));

        // A new rotation state for each recipe layout, shared by the preview widget and its input
        // handler.
        FactoryPreviewRotation rotation = new FactoryPreviewRotation();
        extras.addWidget(new FactoryPreviewWidget(recipe, rotation, PREVIEW_X, PREVIEW_Y,
                PREVIEW_WIDTH, PREVIEW_HEIGHT));
        extras.addInputHandler(new FactoryPreviewInputHandler(rotation, PREVIEW_X, PREVIEW_Y,
                PREVIEW_WIDTH, PREVIEW_HEIGHT));
    }

    @Override
    public void draw(FactoryJeiRecipe recipe,
                     IRecipeSlotsView slots,
                     GuiGraphics graphics,
                     double mouseX,
                     double mouseY) {
        // Declares the background texture as 183 by 133 and draws its top 126 rows.
        graphics.blit(BACKGROUND, 0, 0, 0.0F, 0.0F, WIDTH, HEIGHT, WIDTH, 133);
        // Draws the whole 65x112 material panel texture at its panel position.
        graphics.blit(MATERIALS, MATERIAL_X, MATERIAL_Y, 0.0F, 0.0F, 65, 112, 65, 112);
    }

}
