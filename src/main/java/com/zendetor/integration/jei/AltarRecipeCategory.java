/*
 * Renders one SeedRecipe in JEI. Its display inputs fill a three-wide grid, and the output comes
 * from the source recipe's result item, resolved with the client level's registry access. draw
 * layers texture blits, flat fills, nine slot frames and two animated drawables on a shared
 * 80-tick cycle. getTooltip shows the energy cost while the pointer is over the central area.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.processing.SeedRecipe;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class AltarRecipeCategory implements IRecipeCategory<SeedRecipe> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm",
            "textures/gui/ae_infusion_ui.png");

    private final IDrawable icon;
    private final IDrawable slot;
    /**
     * Both animations run an 80-tick cycle, not inverted. The crystal is revealed from the left,
     * the progress bar from the bottom.
     */
    private final IDrawableAnimated crystal;
    private final IDrawableAnimated progress;

    public AltarRecipeCategory(IGuiHelper gui) {
        icon = gui.createDrawableItemLike(ModBlocks.AE_INFUSION_PEDESTA.get());
        // 18×18 slot frame cut from the texture at (52, 21).
        slot = gui.createDrawable(TEXTURE, 52, 21, 18, 18);
        crystal = gui.createAnimatedDrawable(
                gui.createDrawable(TEXTURE, 204, 5, 13, 23),
                80,
                IDrawableAnimated.StartDirection.LEFT,
                false);
        progress = gui.createAnimatedDrawable(
                gui.createDrawable(TEXTURE, 176, 34, 6, 18),
                80,
                IDrawableAnimated.StartDirection.BOTTOM,
                false);
    }

    @Override
    public RecipeType<SeedRecipe> getRecipeType() {
        return AltarJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.ae2mm.ae_infusion_pedesta");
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
        return 84;
    }

    @Override
    public ResourceLocation getRegistryName(SeedRecipe recipe) {
        return recipe.id();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, SeedRecipe recipe, IFocusGroup focuses) {
        List<SeedRecipe.DisplayIngredient> inputs = recipe.displayInputs();
        // Input n goes at x = 28 + (n % 3) * 18 and y = 22 + (n / 3) * 18. For example, n = 4
        // lands at (46, 40). Slots are named material_0, material_1, and so on.
        for (int index = 0; index < inputs.size(); index++) {
            builder.addSlot(RecipeIngredientRole.INPUT, 28 + index % 3 * 18, 22 + index / 3 * 18)
                    .setSlotName("material_" + index)
                    .addItemStacks(inputs.get(index).stacks());
        }

        // The result lookup needs registry access, so without a client level the output slot is
        // left out.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            var result = recipe.source().getResultItem(level.registryAccess());
            // A null or empty result adds no output slot. A copy is shown so the slot does not
            // hold the source recipe's stack.
            if (result != null && !result.isEmpty()) {
                builder.addSlot(RecipeIngredientRole.OUTPUT, 120, 41).addItemStack(result.copy());
            }
        }
    }

    @Override
    public void draw(SeedRecipe recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
        // Order matters: the full background goes first, then fills repaint the bottom edge and
        // the inner panel. The blit at (89, 34) then restores the arrow region over the panel.
        graphics.blit(TEXTURE, 0, 0, 0, 0, 176, 84, 256, 256);
        graphics.fill(1, 81, 175, 83, 0xFFCBCCD4);
        graphics.fill(0, 83, 176, 84, 0xFF413F54);
        graphics.fill(2, 18, 174, 78, 0xFFCBCCD4);
        graphics.blit(TEXTURE, 89, 34, 78, 34, 60, 32, 256, 256);
        // All nine frames are drawn whatever the input count. Each sits one pixel up and left of
        // its item position (27 against 28, 21 against 22), so the 16-pixel item falls inside the
        // 18-pixel frame.
        for (int index = 0; index < 9; index++) {
            slot.draw(graphics, 27 + index % 3 * 18, 21 + index / 3 * 18);
        }
        crystal.draw(graphics, 93, 39);
        progress.draw(graphics, 143, 40);
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, SeedRecipe recipe, IRecipeSlotsView slots,
                           double mouseX, double mouseY) {
        // The hover box runs from x 89 to 151 and y 32 to 66, edges included.
        if (mouseX >= 89 && mouseX <= 151 && mouseY >= 32 && mouseY <= 66) {
            // Exactly 4000.0 shows the translated cost text. Any other value is formatted with
            // Locale.ROOT, so 12500.5 reads "12,500.5 AE".
            tooltip.add(recipe.energy() == 4000.0
                    ? Component.translatable("gui.ae2mm.recipe_cost")
                    : Component.literal(NumberFormat.getNumberInstance(Locale.ROOT).format(recipe.energy()) + " AE"));
        }
    }
}
