// Stand-in for AE2's Blitter: a source rectangle of a GUI texture drawn at a destination.
package appeng.client.gui.style;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class Blitter {
    private final ResourceLocation texture;
    private final int textureWidth;
    private final int textureHeight;
    private final int srcX;
    private final int srcY;
    private final int width;
    private final int height;
    private final int destX;
    private final int destY;

    private Blitter(ResourceLocation texture, int textureWidth, int textureHeight, int srcX, int srcY, int width, int height,
            int destX, int destY) {
        this.texture = texture;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;
        this.destX = destX;
        this.destY = destY;
    }

    public static Blitter texture(ResourceLocation texture, int width, int height) {
        return new Blitter(texture, width, height, 0, 0, width, height, 0, 0);
    }

    public Blitter src(int x, int y, int width, int height) {
        return new Blitter(texture, textureWidth, textureHeight, x, y, width, height, destX, destY);
    }

    public Blitter dest(int x, int y) {
        return new Blitter(texture, textureWidth, textureHeight, srcX, srcY, width, height, x, y);
    }

    public void blit(GuiGraphics graphics) {
        graphics.blit(texture, destX, destY, width, height, srcX, srcY, width, height, textureWidth, textureHeight);
    }
}
