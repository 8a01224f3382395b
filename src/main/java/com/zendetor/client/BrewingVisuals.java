/*
 * Static drawing helpers for a brewing GUI, in a class that cannot be instantiated. progress
 * reveals an enlarged brewing stand item from the bottom up, and water fills a 16 by 72 column
 * with the tinted still-water texture, then adds tick marks along its left edge.
 */
package com.zendetor.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

public final class BrewingVisuals {
    public static void progress(GuiGraphics graphics, int x, int y, double progress) {
        // Fill height is 0 to 24 pixels; progress 0.5 gives 12, so the scissor runs from y+12 to
        // y+24 and shows the bottom half, and the 1.5 scale makes the 16 pixel item 24 pixels.
        int filled = (int) (24.0D * Math.clamp(progress, 0.0D, 1.0D));
        if (filled <= 0) {
            return;
        }
        graphics.enableScissor(x, y + 24 - filled, x + 24, y + 24);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(1.5F, 1.5F, 1.0F);
        graphics.renderItem(new ItemStack(Items.BREWING_STAND), 0, 0);
        graphics.pose().popPose();
        graphics.disableScissor();
    }

    public static void water(GuiGraphics graphics, int x, int y) {
        // The 8000 amount only serves to query the texture and tint.
        FluidStack water = new FluidStack(Fluids.WATER, 8000);
        IClientFluidTypeExtensions extension = IClientFluidTypeExtensions.of(Fluids.WATER);
        ResourceLocation texture = extension.getStillTexture(water);
        if (texture == null) {
            return;
        }
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(texture);
        int tint = extension.getTintColor(water);
        RenderSystem.enableBlend();
        graphics.enableScissor(x, y, x + 16, y + 72);
        // Tiles start at y+56 and step up by 16: y+56, 40, 24, 8 and -8, five rows, with the top
        // one clipped by the scissor to fill 72 pixels.
        for (int row = y + 56; row > y - 16; row -= 16) {
            // Splits the ARGB tint into channels; the unsigned shift keeps alpha in the range 0 to
            // 255.
            graphics.blit(x, row, 0, 16, 16, sprite, (tint >> 16 & 255) / 255.0F,
                    (tint >> 8 & 255) / 255.0F, (tint & 255) / 255.0F, (tint >>> 24) / 255.0F);
        }
        graphics.disableScissor();
        for (int i = 0; i < 8; i++) {
            // Eight one-pixel-high marks start at y+5 and sit 9 apart, alternating 4 and 3 pixels
            // wide.
            graphics.fill(x, y + 5 + i * 9, x + (i % 2 == 0 ? 4 : 3),
                    y + 6 + i * 9, 0xFFF2F2F2);
        }
    }

    private BrewingVisuals() {
    }
}
