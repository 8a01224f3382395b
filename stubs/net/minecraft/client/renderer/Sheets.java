// Stand-in for Minecraft's Sheets: render types for the block atlas.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

public class Sheets {
    /**
     * Minecraft uses entityCutout here, not entityCutoutNoCull.
     */
    public static RenderType cutoutBlockSheet() { return RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS); }
}
