/*
 * Builds the JEI page for three multiblock structures, choosing the type, title, id and output
 * name from the tower and energyHub flags, with tower taking precedence. setRecipe adds one input
 * slot per material and a named writable book as the output. createRecipeExtras then gathers the
 * input slots into a scrollable grid widget. For non-tower structures it also adds a 3D preview
 * whose rotation object is shared between the preview widget and its input handler. draw paints
 * the background, the materials panel and, for the tower, a static thumbnail in the preview
 * rectangle.
 */
package com.zendetor.integration.jei;

import com.zendetor.client.ImmersiveTowerThumbnail;
import com.zendetor.structure.MysticProjectionStructure;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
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

final class MysticProjectionJeiCategory implements IRecipeCategory<MysticProjectionJeiRecipe> {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("ae2mm", "textures/gui/jei/ae_factory_jei_1.png");
    private static final ResourceLocation MATERIALS =
            ResourceLocation.fromNamespaceAndPath("ae2mm", "textures/gui/jei/ae_factory_jei_2.png");
    private static final int WIDTH = 183;
    private static final int HEIGHT = 126;
    /**
     * The preview rectangle is shared by the 3D preview widget, its mouse handler and the tower
     * thumbnail, so all three cover the same area.
     */
    private static final int PREVIEW_X = 5;
    private static final int PREVIEW_Y = 7;
    private static final int PREVIEW_WIDTH = 107;
    private static final int PREVIEW_HEIGHT = 99;

    /**
     * The flags pick the variant; with both false the category shows the mystic projection
     * platform.
     */
    private final boolean energyHub;
    private final boolean tower;
    private final IDrawable icon;

    MysticProjectionJeiCategory() {
        this(false, MysticPlatformIcon.INSTANCE);
    }

    MysticProjectionJeiCategory(boolean energyHub, IDrawable icon) {
        this(energyHub, false, icon);
    }

    MysticProjectionJeiCategory(boolean energyHub, boolean tower, IDrawable icon) {
        this.energyHub = energyHub;
        this.tower = tower;
        this.icon = icon;
    }

    @Override
    public RecipeType<MysticProjectionJeiRecipe> getRecipeType() {
        // The tower check comes first, so a category built with both flags true acts as the tower
        // in the type, title, registry name and book name.
        return tower ? ImmersiveTowerJei.STRUCTURE
                : energyHub ? EnergyHubJeiPlugin.TYPE : MysticProjectionJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable(tower ? "gui.ae2mm.immersive_tower.title"
                : energyHub ? "gui.ae2mm.energy_hub.title" : "gui.ae2mm.mystic_projection_jei.title");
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
    public ResourceLocation getRegistryName(MysticProjectionJeiRecipe recipe) {
        return tower ? ImmersiveTowerJei.STRUCTURE_ID
                : energyHub ? EnergyHubJeiPlugin.ID : MysticProjectionJeiPlugin.STRUCTURE_ID;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, MysticProjectionJeiRecipe recipe, IFocusGroup focuses) {
        // Slots are added at 0,0 because createRecipeExtras hands them to the grid widget, which
        // places and scrolls them; copies keep the recipe's own stacks out of the slot.
        for (int i = 0; i < recipe.materials().size(); i++) {
            builder.addSlot(RecipeIngredientRole.INPUT, 0, 0)
                    .setSlotName("material_" + i)
                    .addItemStack(recipe.materials().get(i).copy());
        }

        // The output is shown as a writable book renamed after the structure.
        ItemStack book = new ItemStack(Items.WRITABLE_BOOK);
        book.set(DataComponents.CUSTOM_NAME, Component.literal(tower ? "AE沉浸塔"
                : energyHub ? "AE能源中枢" : "AE神秘投影平台"));
        builder.addSlot(RecipeIngredientRole.OUTPUT, 7, 107)
                .setSlotName("structure_pattern_output")
                .addItemStack(book);
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder extras, MysticProjectionJeiRecipe recipe, IFocusGroup focuses) {
        // Filtering on INPUT keeps the output book out of the material grid, so the scroll counts
        // only materials.
        List<IRecipeSlotDrawable> materialSlots = extras.getRecipeSlots().getSlots().stream()
                .filter(slot -> slot.getRole() == RecipeIngredientRole.INPUT)
                .toList();
        // The grid widget and the scroll handler share one scroll object, so wheel events move the
        // grid that is drawn.
        var scroll = new ReactorMaterialScroll(materialSlots.size());
        extras.addSlottedWidget(new ReactorMaterialGridWidget(materialSlots, scroll), materialSlots);
        extras.addGuiEventListener(new ReactorMaterialScrollHandler(scroll));
        if (tower) {
            // The tower draws a static thumbnail instead of an interactive preview.
            return;
        }
        // Each recipe view gets its own rotation, and the input handler drags the same object the
        // preview widget reads.
        var rotation = new ReactorPreviewRotation();
        var structure = recipe.structure();
        extras.addWidget(new StructurePreviewWidget<>(
                structure.cells(), structure.size(),
                MysticProjectionStructure.Cell::offset,
                MysticProjectionStructure.Cell::state,
                rotation, PREVIEW_X, PREVIEW_Y, PREVIEW_WIDTH, PREVIEW_HEIGHT));
        extras.addInputHandler(new ReactorPreviewInputHandler(
                rotation, PREVIEW_X, PREVIEW_Y, PREVIEW_WIDTH, PREVIEW_HEIGHT));
    }

    @Override
    public void draw(MysticProjectionJeiRecipe recipe, IRecipeSlotsView slots, GuiGraphics graphics,
                     double mouseX, double mouseY) {
        // The background texture is 183×133, but only the top 126 rows are drawn to fit the
        // category height.
        graphics.blit(BACKGROUND, 0, 0, 0, 0, WIDTH, HEIGHT, WIDTH, 133);
        // The materials panel goes to the right of the preview, at x 116 and y 10, drawn 1:1 from
        // a 65×112 texture.
        graphics.blit(MATERIALS, 116, 10, 0, 0, 65, 112, 65, 112);
        if (tower) {
            ImmersiveTowerThumbnail.draw(graphics, PREVIEW_X, PREVIEW_Y, PREVIEW_WIDTH, PREVIEW_HEIGHT);
        }
    }
}
