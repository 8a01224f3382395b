/*
 * Extracts the darker "ghost" pixels of a rectangle in a GUI texture as one-pixel-high horizontal
 * runs, once at construction, and draws them as a fill that grows left to right with progress. The
 * constructor reads the image through the client resource manager; the runs and their span are
 * then only read by draw.
 */
package com.zendetor.client;

import com.zendetor.ZendeTor;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class FactoryProgressMask {
    /**
     * One stretch of ghost pixels in row y, from x inclusive to end exclusive, in texture
     * coordinates; draw offsets them by left and top.
     */
    private record Run(int x, int y, int end) {
    }

    private final List<Run> runs = new ArrayList<>();
    /**
     * Span over all runs: minX is the smallest start and maxX the largest exclusive end, and
     * progress is measured across it.
     */
    private int minX = Integer.MAX_VALUE;
    private int maxX;

    FactoryProgressMask(ResourceLocation texture) {
        this(texture, 16, 26, 63, 31);
    }

    public FactoryProgressMask(ResourceLocation texture, int x, int y, int width, int height) {
        try (InputStream input = Minecraft.getInstance().getResourceManager().getResourceOrThrow(texture).open();
                var image = NativeImage.read(input)) {
            // The region's top-left pixel is taken as background; the low byte is read as red,
            // then green and blue, with alpha in the top byte.
            int background = image.getPixelRGBA(x, y);
            int backgroundRed = background & 0xFF;
            int backgroundGreen = (background >> 8) & 0xFF;
            int backgroundBlue = (background >> 16) & 0xFF;
            for (int py = y; py < y + height; py++) {
                int start = -1;
                // The loop runs one column past the region and treats it as background, so a run
                // touching the right edge is still closed and recorded.
                for (int px = x; px <= x + width; px++) {
                    int pixel = px < x + width ? image.getPixelRGBA(px, py) : background;
                    // A ghost pixel is visible and darker than the background by more than 8 in
                    // every channel; with background red 200, red must be at most 191.
                    boolean ghost = pixel >>> 24 > 0
                            && (pixel & 0xFF) < backgroundRed - 8
                            && ((pixel >> 8) & 0xFF) < backgroundGreen - 8
                            && ((pixel >> 16) & 0xFF) < backgroundBlue - 8;
                    if (ghost && start < 0) {
                        start = px;
                    }
                    if (!ghost && start >= 0) {
                        runs.add(new Run(start, py, px));
                        minX = Math.min(minX, start);
                        maxX = Math.max(maxX, px);
                        start = -1;
                    }
                }
            }
        } catch (IOException exception) {
            ZendeTor.LOGGER.warn("Cannot read factory progress ghost", exception);
        }
    }

    public void draw(GuiGraphics graphics, int left, int top, float progress) {
        draw(graphics, left, top, progress, -1);
    }

    public void draw(GuiGraphics graphics, int left, int top, float progress, int color) {
        if (runs.isEmpty()) {
            return;
        }
        // Example: minX 20, maxX 80, progress 0.5 gives limit 50, so a run from 30 to 70 fills
        // 30..50 and a run starting at 60 is skipped.
        int limit = minX + (int) Math.floor((maxX - minX) * Math.clamp(progress, 0.0F, 1.0F));
        for (var run : runs) {
            int end = Math.min(run.end(), limit);
            if (end > run.x()) {
                graphics.fill(left + run.x(), top + run.y(), left + end, top + run.y() + 1,
                        color);
            }
        }
    }
}
