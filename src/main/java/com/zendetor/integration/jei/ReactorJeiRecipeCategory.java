/*
 * Lays out the structure-preview recipe in JEI as a 183 by 126 panel. The panel holds a rotatable
 * 3D preview on the left, a scrollable 3-column material grid on the right and a book as the
 * output slot. setRecipe creates the slots; createRecipeExtras then hands the material slots to a
 * grid widget and wires up shared state. One ReactorMaterialScroll drives both the grid and the
 * scroll handler, and one ReactorPreviewRotation drives both the preview widget and its input
 * handler. draw paints the two background textures under everything.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.reactor.ReactorStructure;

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

public final class ReactorJeiRecipeCategory implements IRecipeCategory<ReactorJeiRecipe> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("ae2mm",
            "textures/gui/jei/ae_factory_jei_1.png");
    private static final ResourceLocation MATERIALS = ResourceLocation.fromNamespaceAndPath("ae2mm",
            "textures/gui/jei/ae_factory_jei_2.png");
    private static final int WIDTH = 183;
    private static final int HEIGHT = 126;
    /**
     * Top-left of the material panel texture; the grid widget starts 2 pixels further in, at 118,
     * 12.
     */
    private static final int MATERIAL_X = 116;
    private static final int MATERIAL_Y = 10;
    /**
     * The panel size in draw is derived from these, so they need to agree with
     * ReactorMaterialScroll.COLUMNS and VISIBLE_ROWS for the grid to fill the frame.
     */
    private static final int MATERIAL_COLUMNS = 3;
    private static final int MATERIAL_ROWS = 6;
    /**
     * Preview rectangle, passed to both the preview widget and its input handler so both use the
     * same area.
     */
    private static final int PREVIEW_X = 5;
    private static final int PREVIEW_Y = 7;
    private static final int PREVIEW_WIDTH = 107;
    private static final int PREVIEW_HEIGHT = 119;

    private final IDrawable icon;

    public ReactorJeiRecipeCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike(ModBlocks.AE_REACTORS_PATTERN.get());
    }

    @Override
    public RecipeType<ReactorJeiRecipe> getRecipeType() {
        return ReactorJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("gui.ae2mm.reactor_jei.title");
    }

    @Override
    public IDrawable getIcon() {
        return this.icon;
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
    public ResourceLocation getRegistryName(ReactorJeiRecipe recipe) {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "ae_reactors_structure");
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, ReactorJeiRecipe recipe, IFocusGroup focuses) {
        // Material slots are placed later by the grid widget; only their contents are set here.
        for (int index = 0; index < recipe.materials().size(); index++) {
            ReactorJeiRecipe.Material material = recipe.materials().get(index);
            // Slot names follow the material index, so material_0 is the first entry of the
            // recipe's ordered list, and the stack size carries the summed count.
            builder.addSlot(RecipeIngredientRole.INPUT, 0, 0)
                    .setSlotName("material_" + index)
                    .addItemStack(new ItemStack(material.block(), material.count()));
        }

        // The output is a writable book with a custom display name, placed inside the preview area
        // at 7, 107.
        ItemStack book = new ItemStack(Items.WRITABLE_BOOK);
        book.set(DataComponents.CUSTOM_NAME, Component.literal("AE反应堆"));
        builder.addSlot(RecipeIngredientRole.OUTPUT, PREVIEW_X + 2, PREVIEW_Y + 100)
                .setSlotName("structure_pattern_output")
                .addItemStack(book);
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder extras, ReactorJeiRecipe recipe, IFocusGroup focuses) {
        // Only the material slots are INPUT slots, so filtering by role leaves out the book and
        // the scroll counts exactly the materials.
        List<IRecipeSlotDrawable> materialSlots = extras.getRecipeSlots()
                .getSlots()
                .stream()
                .filter(slot -> slot.getRole() == RecipeIngredientRole.INPUT)
                .toList();

        // The scroll fixes its row count from this slot count; 20 materials give (20 + 2) / 3 = 7
        // rows, which allows scrolling by one row.
        ReactorMaterialScroll scroll = new ReactorMaterialScroll(materialSlots.size());

        // The grid reads the same scroll object that the handler changes, so wheel and drag input
        // shows up on the next draw.
        extras.addSlottedWidget(new ReactorMaterialGridWidget(materialSlots, scroll), materialSlots);
        extras.addGuiEventListener(new ReactorMaterialScrollHandler(scroll));

        ReactorPreviewRotation rotation = new ReactorPreviewRotation();
        extras.addWidget(new StructurePreviewWidget<>(
                recipe.cells(),
                ReactorStructure.definition().size(),
                ReactorJeiRecipe.Cell::offset,
                ReactorJeiRecipe.Cell::state,
                rotation,
                PREVIEW_X,
                PREVIEW_Y,
                PREVIEW_WIDTH,
                PREVIEW_HEIGHT));
        // The widget and the handler receive the same rotation instance and the same rectangle.
        extras.addInputHandler(new ReactorPreviewInputHandler(rotation, PREVIEW_X, PREVIEW_Y, PREVIEW_WIDTH, PREVIEW_HEIGHT));
    }

    @Override
    public void draw(ReactorJeiRecipe recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
        // The background texture is 183 by 133 pixels, so only its top 126 rows are drawn.
        graphics.blit(BACKGROUND, 0, 0, 0F, 0F, WIDTH, HEIGHT, WIDTH, HEIGHT + 7);
        // The material frame is 3 * 18 + 11 = 65 by 6 * 18 + 4 = 112 pixels, the full size of its
        // texture, drawn at 116, 10.
        graphics.blit(MATERIALS,
                MATERIAL_X,
                MATERIAL_Y,
                0F,
                0F,
                MATERIAL_COLUMNS * 18 + 11,
                MATERIAL_ROWS * 18 + 4,
                65,
                112);

    }
}
