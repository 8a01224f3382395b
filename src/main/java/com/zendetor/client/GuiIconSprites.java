/*
 * Each constant draws one 16x16 frame from a horizontal icon strip in a 112x16 texture. The
 * constructor turns the frame index into a u offset, for example RETURN at frame 5 starts at u 80.
 */
package com.zendetor.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Small screen glyphs, laid out as one horizontal strip of 16x16 frames. */
public enum GuiIconSprites {
    BUTTON_OFF(0), BUTTON_ON(1), BUTTON_PRESSED(2), DIRECTION(3), GUIDANCE(4), RETURN(5), DISABLE(6);
    public static final int SIZE = 16;
    public static final int WIDTH = 112, HEIGHT = SIZE;
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/icon_sprites.png");
    private final int u;
    GuiIconSprites(int frame) {
        this.u = frame * SIZE;
    }
    public void draw(GuiGraphics graphics, int x, int y) {
        graphics.blit(TEXTURE, x, y, u, 0, SIZE, SIZE, WIDTH, HEIGHT);
    }
    /**
     * Draws only the inner 12x12 of the frame, 2 px in on every side, at the same position.
     */
    public void drawCenter(GuiGraphics graphics, int x, int y) {
        graphics.blit(TEXTURE, x + 2, y + 2, u + 2F, 2F, SIZE - 4, SIZE - 4, WIDTH, HEIGHT);
    }
}
