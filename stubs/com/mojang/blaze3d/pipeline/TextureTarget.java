// Stand-in for Mojang's TextureTarget: an offscreen framebuffer; without GL its calls do nothing.
package com.mojang.blaze3d.pipeline;

/**
 * Only stores the size; Minecraft's constructor also creates the GL framebuffer.
 */
public class TextureTarget {
    public final int width;
    public final int height;

    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        this.width = width;
        this.height = height;
    }

    public void setClearColor(float red, float green, float blue, float alpha) {}

    public void clear(boolean clearError) {}

    public void bindWrite(boolean setViewport) {}

    public void bindRead() {}

    public void unbindRead() {}

    public void destroyBuffers() {}
}
