// Stand-in for Mojang's GlStateManager: OpenGL state calls; there is no GL context here, so they do nothing.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _glBindFramebuffer(int target, int framebuffer) {}
}
