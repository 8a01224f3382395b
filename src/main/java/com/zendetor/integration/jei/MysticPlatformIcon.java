/*
 * Supplies one small icon that scales the whole 351×245 texture down to 16×11 pixels and centres
 * it vertically in a 16×16 box. The same icon serves as a recipe category icon and as the renderer
 * for catalyst slots. register adds the display block item as a catalyst for a recipe type and,
 * where the slot builder allows it, has the slot draw this icon instead of the item model. render
 * and draw share one drawing path, and the tooltip shows the projection title for any stack.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;

import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

final class MysticPlatformIcon implements IDrawable, IIngredientRenderer<ItemStack> {
    static final MysticPlatformIcon INSTANCE = new MysticPlatformIcon();
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("ae2mm:textures/ae_occ.png");
    static final int WIDTH = 16;
    static final int HEIGHT = 11;
    static final int SOURCE_WIDTH = 351;
    static final int SOURCE_HEIGHT = 245;

    static void register(IRecipeCatalystRegistration registration, RecipeType<?> type) {
        registration.addRecipeCatalyst(type, ingredients -> {
            ingredients.addItemStack(ModBlocks.AE_MULTIBLOCK_DISPLAY_ITEM.get().getDefaultInstance());
            // Only a slot builder accepts a custom renderer; any other ingredient builder keeps
            // the default item rendering of the catalyst stack.
            if (ingredients instanceof IRecipeSlotBuilder slot) {
                slot.setCustomRenderer(VanillaTypes.ITEM_STACK, INSTANCE);
            }
        });
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        // The box is 16 tall while the picture is HEIGHT (11) tall, so draw can centre it: (16 -
        // 11) / 2 = 2 pixels from the top.
        return 16;
    }

    @Override
    public void draw(GuiGraphics graphics, int x, int y) {
        // The source region and texture size are both the full 351×245 image, so the whole texture
        // is squeezed into the 16×11 target.
        graphics.blit(TEXTURE, x, y + (getHeight() - HEIGHT) / 2, WIDTH, HEIGHT,
                0, 0, SOURCE_WIDTH, SOURCE_HEIGHT, SOURCE_WIDTH, SOURCE_HEIGHT);
    }

    @Override
    public void render(GuiGraphics graphics, ItemStack stack) {
        // JEI positions the slot before calling render, so drawing at the origin lands the icon in
        // the slot.
        draw(graphics, 0, 0);
    }

    @Override
    public List<Component> getTooltip(ItemStack stack, TooltipFlag flag) {
        return List.of(Component.translatable("gui.ae2mm.mystic_projection_jei.title"));
    }
}
