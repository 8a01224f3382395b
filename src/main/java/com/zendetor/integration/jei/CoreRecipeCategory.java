/*
 * Presents core fusion recipes in JEI. setRecipe lays out the material slots in two grids, an
 * injector catalyst slot listing each injector tier the recipe accepts, a catalyst input slot and
 * the result slot. draw paints the background from the crafting core GUI texture, and getTooltip
 * shows the energy cost when the mouse is over the centre area. isHandled rejects recipes with
 * more than 16 display parts, which is all the two grids can hold. Ingredient choices are filtered
 * through CoreRecipe.accepts and resized to the required count before they are shown.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.fusion.CoreRecipe;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class CoreRecipeCategory implements IRecipeCategory<CoreJeiRecipe> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/ae_crafting_core_gui.png");
    /**
     * Array index equals tier, so a recipe of tier 1 accepts indices 1 to 3. Item ids are built as
     * <name>_crafting_injector in the draconicevolution namespace.
     */
    private static final String[] INJECTORS = { "basic", "wyvern", "awakened", "chaotic" };
    /**
     * draw puts the result frame at 79,111, one pixel up and left of this slot, and right-aligns
     * the result label to x 72 on the same row.
     */
    private static final int RESULT_X = 80;
    private static final int RESULT_Y = 112;

    private final IDrawable icon;

    public CoreRecipeCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike(ModBlocks.AE_CRAFTING_CORE.get());
    }

    @Override
    public RecipeType<CoreJeiRecipe> getRecipeType() {
        return CoreJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.ae2mm.ae_crafting_core");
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
        return 136;
    }

    @Override
    public ResourceLocation getRegistryName(CoreJeiRecipe recipe) {
        // Each JEI entry is identified by the id of its source recipe.
        return recipe.source().id();
    }

    @Override
    public boolean isHandled(CoreJeiRecipe recipe) {
        // 16 is two grids of eight slots in setRecipe; more parts would need slot positions
        // outside both grids, so such recipes are hidden.
        return recipe.source().displayParts().size() <= 16;
    }

    /**
     * Keeps only the ingredient's items that CoreRecipe.accepts allows at this count, and copies
     * each with the count set so the slot shows the amount needed; the list is empty if none pass.
     */
    private static List<ItemStack> stacks(Ingredient ingredient, int count) {
        return Arrays.stream(ingredient.getItems())
                .filter(stack -> CoreRecipe.accepts(ingredient, count, stack))
                .map(stack -> stack.copyWithCount(count)).toList();
    }

    /**
     * Looks the injector item up by id; tier must be 0 to 3 or the array index throws.
     */
    private static ItemStack injector(int tier) {
        return new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("draconicevolution",
                        INJECTORS[tier] + "_crafting_injector")));
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, CoreJeiRecipe recipe, IFocusGroup focuses) {
        var source = recipe.source();
        var parts = source.displayParts();
        for (int i = 0; i < parts.size(); i++) {
            var part = parts.get(i);
            // Materials fill two 2x4 grids, left then right
            int column = i / 8;
            int local = i % 8;
            IRecipeSlotBuilder slot = builder.addSlot(RecipeIngredientRole.INPUT,
                                    18 + column * 106 + local % 2 * 18,
                                    26 + local / 2 * 18)
                    .setSlotName("material_" + i)
                    .addItemStacks(stacks(part.ingredient(), part.count()));
            // Parts that are not consumed get an extra tooltip line marking them as retained.
            if (!part.consume()) {
                slot.addRichTooltipCallback((slotView, tooltip) -> tooltip
                        .add(Component.translatable("gui.ae2mm.core_recipe_retained")));
            }
        }
        // Any injector of the recipe's tier or higher can be used
        List<ItemStack> injectors = new ArrayList<>();
        // Lists tiers from the recipe's own tier up to the highest; tier 2, for example, yields
        // awakened and chaotic.
        for (int tier = source.tier(); tier < INJECTORS.length; tier++) {
            injectors.add(injector(tier));
        }
        builder.addSlot(RecipeIngredientRole.CATALYST, 80, 26)
                .setSlotName("injectors")
                .addItemStacks(injectors)
                .addRichTooltipCallback((slot, tooltip) -> {
                    // The tooltip names only the minimum tier's injector, whichever injector the
                    // slot is currently cycling through.
                    tooltip.add(Component.translatable("gui.ae2mm.core_recipe_tier",
                            injector(source.tier()).getHoverName()));
                    tooltip.add(Component.translatable("gui.ae2mm.core_injector_help"));
                    tooltip.add(Component.translatable("gui.ae2mm.core_recipe_layout"));
                });
        builder.addSlot(RecipeIngredientRole.INPUT, 80, 80)
                .setSlotName("catalyst")
                .addItemStacks(stacks(source.catalyst(), source.catalystCount()));
        // The result is copied so the slot does not share the recipe's own stack.
        builder.addSlot(RecipeIngredientRole.OUTPUT, RESULT_X, RESULT_Y)
                .setSlotName("result")
                .addItemStack(recipe.result().copy());
    }

    @Override
    public void draw(CoreJeiRecipe recipe, IRecipeSlotsView slots, GuiGraphics graphics,
            double mouseX, double mouseY) {
        // The background is built from texture strips stretched to 176 wide: the 90-row top scaled
        // to 106 tall, one row stretched over 25 pixels, then the 4-row bottom edge scaled to 5,
        // giving the 136 height from getHeight.
        graphics.blit(TEXTURE, 0, 0, 176, 106, 0, 0, 149, 90, 256, 256);
        graphics.blit(TEXTURE, 0, 106, 176, 25, 0, 90, 149, 1, 256, 256);
        graphics.blit(TEXTURE, 0, 131, 176, 5, 0, 174, 149, 4, 256, 256);
        // A 15x15 texture region scaled to 18x18 frames the result slot.
        graphics.blit(TEXTURE, 79, 111, 18, 18, 67, 21, 15, 15, 256, 256);
        var font = Minecraft.getInstance().font;
        var label = Component.translatable("gui.ae2mm.core_recipe_result");
        // The label ends at x 72, just left of the result frame at x 79.
        graphics.drawString(font, label, 72 - font.width(label), 116, 0xFF413F54, false);
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, CoreJeiRecipe recipe, IRecipeSlotsView slots,
            double mouseX, double mouseY) {
        // The 24x24 box from x 76 to 99 and y 49 to 72 lies between the injector slot at y 26 and
        // the catalyst slot at y 80.
        if (mouseX >= 76 && mouseX < 100 && mouseY >= 49 && mouseY < 73) {
            // Locale.ROOT grouping gives a fixed format whatever the user's locale, e.g. 1500000
            // becomes 1,500,000.
            tooltip.add(Component.translatable(
                    "gui.ae2mm.core_recipe_cost",
                    NumberFormat.getIntegerInstance(Locale.ROOT).format(recipe.source().energyFE())));
            tooltip.add(Component.translatable("gui.ae2mm.core_recipe_layout"));
        }
    }
}
