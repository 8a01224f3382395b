// Stand-in for Minecraft's AbstractTexture: a texture held by the TextureManager.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    /**
     * There is no GL texture to release here.
     */
    @Override
    public void close() {}
}
