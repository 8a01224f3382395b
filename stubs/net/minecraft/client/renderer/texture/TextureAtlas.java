// Stand-in for Minecraft's TextureAtlas: finds sprites by id; with no stitching each sprite spans the whole uv range.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        // Any unknown name gets a new full-range sprite here, while Minecraft returns its
        // missing-texture sprite.
        return sprites.computeIfAbsent(name, key -> new TextureAtlasSprite(location, key, 0.0F, 1.0F, 0.0F, 1.0F));
    }
}
