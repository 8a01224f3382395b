/*
 * Lays out sieve recipes for JEI and splits each recipe's drop list into pages so that long drop
 * tables fit the 176x94 panel. pages() flattens the recipes into Page records, which
 * SieveJeiPlugin registers under its TYPE. setRecipe places the material and mesh inputs and that
 * page's drops, and draw paints the background, a heavy label and a page counter. Drop tooltips
 * come from Ex Deorum's helper, which is looked up by reflection once in the constructor; a
 * translated fallback line is shown when the helper is missing or its call fails.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.sieve.SieveRecipes;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public final class SieveJeiCategory implements IRecipeCategory<SieveJeiCategory.Page> {
    public static final ResourceLocation TEXTURE = ResourceLocation.parse("ae2mm:textures/gui/jei/ae_sieve_jei.png");
    /**
     * 27 equals three rows of nine, matching the output grid in setRecipe, so changing this
     * without changing the grid pushes slots off the panel.
     */
    private static final int PAGE_SIZE = 27;

    /**
     * page is a 1-based index, pages is the total for the same recipe, and drops is a subList view
     * into that recipe's drop list.
     */
    public record Page(SieveRecipes.Display recipe, List<SieveRecipes.Drop> drops, int page, int pages) {}

    public static List<Page> pages(List<SieveRecipes.Display> recipes) {
        ArrayList<Page> pages = new ArrayList<>();
        for (var recipe : recipes) {
            // Worked example: 60 drops give offsets 0, 27 and 54, which become pages 1, 2 and 3
            // holding 27, 27 and 6 drops, with pages = (60 + 26) / 27 = 3. A recipe with no drops
            // produces no Page at all.
            for (int offset = 0; offset < recipe.drops().size(); offset += PAGE_SIZE) {
                pages.add(new Page(recipe,
                        recipe.drops().subList(offset, Math.min(offset + PAGE_SIZE, recipe.drops().size())),
                        1 + offset / PAGE_SIZE,
                        (recipe.drops().size() + PAGE_SIZE - 1) / PAGE_SIZE));
            }
        }
        // The returned list is unmodifiable, but each Page still holds a view of its recipe's own
        // drop list.
        return List.copyOf(pages);
    }

    private final IDrawable icon;
    /**
     * Stays null when the lookup failed, and the tooltip callback checks for that before invoking
     * it.
     */
    private final Method dropTooltip;

    public SieveJeiCategory(IGuiHelper helper) {
        icon = helper.createDrawableItemLike(ModBlocks.AE_SIEVE.get());
        // Ex Deorum's drop tooltip is optional; fall back to a plain note when it is absent.
        Method tooltip = null;
        try {
            // The target is a static method taking (boolean, NumberProvider, Consumer).
            // LinkageError is caught as well as reflective errors so that a class which is present
            // but fails to link also falls back.
            tooltip = Class.forName("thedarkcolour.exdeorum.compat.XeiUtil").getMethod(
                    "addSieveDropTooltip", boolean.class, NumberProvider.class, Consumer.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        dropTooltip = tooltip;
    }

    @Override
    public RecipeType<Page> getRecipeType() {
        return SieveJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.ae2mm.ae_sieve");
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
        return 94;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Page page, IFocusGroup focuses) {
        builder.addSlot(RecipeIngredientRole.INPUT, 63, 8).addItemStack(page.recipe().material());
        builder.addSlot(RecipeIngredientRole.INPUT, 97, 8).addItemStack(page.recipe().mesh());
        for (int index = 0; index < page.drops().size(); index++) {
            var drop = page.drops().get(index);
            // Drops fill rows of nine, 18 pixels apart. For example, index 10 lands in column 1,
            // row 1, at x 26, y 53.
            builder.addSlot(RecipeIngredientRole.OUTPUT, 8 + index % 9 * 18, 35 + index / 9 * 18)
                    .addItemStack(drop.result())
                    .addRichTooltipCallback((slot, tooltip) -> {
                        if (dropTooltip != null) {
                            try {
                                // The receiver is null because the method is static. The cast
                                // turns tooltip::add into the Consumer object the reflective call
                                // needs. On success the method returns so the fallback line is not
                                // added; a reflective failure falls through to it.
                                dropTooltip.invoke(null, false, drop.amount(),
                                        (Consumer<Component>) tooltip::add);
                                return;
                            } catch (ReflectiveOperationException | LinkageError ignored) {
                            }
                        }
                        tooltip.add(Component.translatable("gui.ae2mm.sieve.native_roll"));
                    });
        }
    }

    @Override
    public void draw(Page page, IRecipeSlotsView slots, GuiGraphics graphics,
            double mouseX, double mouseY) {
        // Copies the top-left 176x94 region of a 256x256 texture as the background.
        graphics.blit(TEXTURE, 0, 0, 0, 0, getWidth(), getHeight(), 256, 256);
        var font = Minecraft.getInstance().font;
        if (page.recipe().heavy()) {
            graphics.drawString(font, Component.translatable("gui.ae2mm.sieve.heavy"), 7, 13,
                    0xFF41_3F54, false);
        }
        if (page.pages() > 1) {
            String label = page.page() + "/" + page.pages();
            // The label is right-aligned so it ends at x 169; for example, "2/3" is shown on the
            // second of three pages.
            graphics.drawString(font, label, 169 - font.width(label), 13, 0xFF41_3F54, false);
        }
    }
}
