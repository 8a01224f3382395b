/*
 * Draws a 295x354 picture scaled to the largest size that fits the given box while keeping its
 * aspect ratio, centred within the box.
 */
package com.zendetor.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class ImmersiveTowerThumbnail {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.parse("ae2mm:textures/ae_immer.png");
    private static final int SOURCE_WIDTH = 295;
    private static final int SOURCE_HEIGHT = 354;

    private ImmersiveTowerThumbnail() {
    }

    public static void draw(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height
    ) {
        // For a 100x100 box: width min(100, 100*295/354 = 83) = 83, height min(100, 100*354/295 =
        // 120) = 100, offset x by (100 - 83)/2 = 8. Math.max keeps at least 1 px for tiny boxes.
        var drawWidth = Math.max(1, Math.min(
                width,
                height * SOURCE_WIDTH / SOURCE_HEIGHT
        ));
        var drawHeight = Math.max(1, Math.min(
                height,
                width * SOURCE_HEIGHT / SOURCE_WIDTH
        ));
        // The region and texture size both equal the source size, so the whole image is stretched
        // into the draw size.
        graphics.blit(
                TEXTURE,
                x + (width - drawWidth) / 2,
                y + (height - drawHeight) / 2,
                drawWidth,
                drawHeight,
                0.0F,
                0.0F,
                SOURCE_WIDTH,
                SOURCE_HEIGHT,
                SOURCE_WIDTH,
                SOURCE_HEIGHT
        );
    }
}
