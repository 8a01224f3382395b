/*
 * Draws two 5x7 glyphs as 2x2 pixel blocks, with each block cut off at a width of 28 pixels scaled
 * by the progress.
 */
package com.zendetor.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws a two-letter pixel-art glyph filled from the left up to the given progress.
 */
public final class EnergizingVisuals {
    /**
     * Each glyph has seven rows split by '/', each row has five columns, and '1' marks a filled
     * block.
     */
    private static final String[] GLYPHS = {
            "01110/11011/11011/11111/11011/11011/11011",
            "11111/11000/11000/11110/11000/11000/11111"
    };

    public static void progress(final GuiGraphics g, final int x, final int y, final double progress) {
        progress(g, x, y, progress, 0xFF946BC4);
    }

    public static void progress(final GuiGraphics g, final int x, final int y, final double progress,
            final int color) {
        // The clamp keeps the width between 0 and 28. At a progress of 0.5 the width is 14: the
        // first glyph's blocks start at 2..10, so it shows in full, and the second glyph, starting
        // at 16, is hidden.
        final int width = (int) (28 * Math.clamp(progress, 0.0, 1.0));
        for (int n = 0; n < 2; n++) {
            final var rows = GLYPHS[n].split("/");
            for (int r = 0; r < 7; r++) {
                for (int c = 0; c < 5; c++) {
                    if (rows[r].charAt(c) != '1')
                        continue;
                    final int px = (n == 0 ? 2 : 16) + c * 2;
                    if (px >= width)
                        continue;
                    // The right edge is limited to the width, so a block can show half: at width
                    // 17 the block at px 16 is one pixel wide.
                    g.fill(x + px, y + 3 + r * 2, x + Math.min(px + 2, width), y + 5 + r * 2, color);
                }
            }
        }
    }

    private EnergizingVisuals() {
    }
}
