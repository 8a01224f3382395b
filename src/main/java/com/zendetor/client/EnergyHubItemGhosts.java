/*
 * Draws each item as a faint grey silhouette. On the first draw of an Item, it is rendered into a
 * shared offscreen 32×32 target and the pixels are read back. Each pixel is turned grey with
 * reduced alpha, and the image is registered as a dynamic texture. The result is cached per Item,
 * and later draws simply blit it. An empty capture falls back to the normal item render. The GL
 * state the capture changes is saved beforehand and restored afterwards. close releases every
 * texture and the target.
 */
package com.zendetor.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.IntBuffer;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Produces cached, monochrome, translucent versions of item icons. They are rendered offscreen with
 * the normal GUI item renderer, so 3D item models keep their shape.
 */
final class EnergyHubItemGhosts {

    /**
     * Pixel size of the capture; the ortho projection spans 16 GUI units, so each unit becomes 2
     * pixels, and draw scales the image back down to a 16×16 slot.
     */
    private static final int SIZE = 32;

    /**
     * Keyed by Item identity, so stacks of one item with different data share the icon captured
     * from the first stack seen. An empty Optional records a fully transparent capture, and that
     * item is not captured again.
     */
    private final Map<Item, Optional<ResourceLocation>> icons = new IdentityHashMap<>();
    /**
     * Created on the first capture and reused by later ones; close sets it back to null.
     */
    private TextureTarget target;

    void draw(Minecraft minecraft, GuiGraphics graphics, ItemStack stack, int x, int y) {
        var icon = icons.computeIfAbsent(stack.getItem(), item -> capture(minecraft, graphics, stack));
        if (icon.isEmpty()) {
            graphics.renderFakeItem(stack, x, y);
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Maps the whole 32×32 texture onto a 16×16 area at x, y.
        graphics.blit(icon.get(), x, y, 16, 16, 0, 0, SIZE, SIZE, SIZE, SIZE);
        RenderSystem.disableBlend();
    }

    private Optional<ResourceLocation> capture(Minecraft minecraft, GuiGraphics graphics, ItemStack stack) {
        // Flushes pending GUI geometry first, so it reaches the caller's framebuffer rather than
        // the capture target.
        graphics.flush();
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        float[] color = RenderSystem.getShaderColor().clone();
        // Pushed because identity() below overwrites the caller's model-view; the outer finally
        // pops it.
        modelView.pushMatrix();

        try (MemoryStack memoryStack = MemoryStack.stackPush()) {
            IntBuffer previousViewport = memoryStack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, previousViewport);
            try {
                if (target == null) {
                    target = new TextureTarget(SIZE, SIZE, true, Minecraft.ON_OSX);
                }
                target.setClearColor(0, 0, 0, 0);
                target.clear(Minecraft.ON_OSX);
                target.bindWrite(true);
                // A 0–16 ortho box matches the 16-unit slot that renderItem fills at 0, 0.
                RenderSystem.setProjectionMatrix(
                        new Matrix4f().setOrtho(0, 16, 16, 0, -1000, 1000),
                        VertexSorting.ORTHOGRAPHIC_Z);
                modelView.identity();
                RenderSystem.applyModelViewMatrix();
                // Forces white so any tint the caller set does not colour the capture.
                RenderSystem.setShaderColor(1, 1, 1, 1);
                RenderSystem.enableDepthTest();
                GuiGraphics ghostGraphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
                ghostGraphics.renderItem(stack.copyWithCount(1), 0, 0);
                ghostGraphics.flush();
                return readIcon(minecraft);
            } finally {
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
                RenderSystem.viewport(previousViewport.get(0), previousViewport.get(1),
                        previousViewport.get(2), previousViewport.get(3));
            }
        } finally {
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        }
    }

    private Optional<ResourceLocation> readIcon(Minecraft minecraft) {
        NativeImage image = new NativeImage(SIZE, SIZE, false);
        boolean textureOwnsImage = false;
        try {
            target.bindRead();
            try {
                image.downloadTexture(0, false);
            } finally {
                target.unbindRead();
            }
            // GL returns rows bottom-up, so the image is flipped to top-down order before pixels
            // are addressed.
            image.flipY();
            boolean sawAlpha = false;
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    int pixel = ghostPixel(image.getPixelRGBA(x, y));
                    // Only a source alpha of 0 stays 0: source alpha 1 gives (64 + 50) / 100 = 1,
                    // so any visible pixel counts.
                    sawAlpha |= pixel >>> 24 != 0;
                    image.setPixelRGBA(x, y, pixel);
                }
            }
            if (!sawAlpha) {
                return Optional.empty();
            }
            var icon = minecraft.getTextureManager().register("ae2mm_energy_hub_ghost", new DynamicTexture(image));
            // The texture now owns the image, so the finally must not close it.
            textureOwnsImage = true;
            return Optional.of(icon);
        } finally {
            if (!textureOwnsImage) {
                image.close();
            }
        }
    }

    static int ghostPixel(int rgba) {
        // Red is taken from the low byte and blue from the third byte, matching NativeImage's
        // packed order.
        int r = rgba & 0xFF;
        int g = (rgba >>> 8) & 0xFF;
        int b = (rgba >>> 16) & 0xFF;
        // The weights add up to 256, so >>> 8 keeps gray within 0–255; for example, white gives
        // 255·256 >>> 8 = 255.
        int gray = (54 * r + 183 * g + 19 * b) >>> 8;
        // Keep about 64% of the original alpha, rounded, so the ghost is drawn faintly.
        int alpha = (((rgba >>> 24) * 64) + 50) / 100;
        // Multiplying by 0x010101 copies gray into all three colour bytes; for example, source
        // alpha 255 becomes (16320 + 50) / 100 = 163.
        return (alpha << 24) | (gray * 0x010101);
    }

    void close(Minecraft minecraft) {
        // Empty entries are skipped. Clearing the map makes the next draw capture again with a
        // newly created target.
        icons.values().forEach(icon -> icon.ifPresent(minecraft.getTextureManager()::release));
        icons.clear();
        if (target != null) {
            target.destroyBuffers();
            target = null;
        }
    }
}
