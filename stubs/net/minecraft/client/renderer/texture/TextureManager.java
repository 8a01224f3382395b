// Stand-in for Minecraft's TextureManager: keeps textures by id; dynamic textures get numbered ids.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture previous = textures.put(id, texture);
        if (previous != null && previous != texture) previous.close();
    }

    /** Registers under minecraft:dynamic/<name>_<n>, n counting from 1 per name. */
    public ResourceLocation register(String name, DynamicTexture texture) {
        int count = prefixes.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.withDefaultNamespace(String.format("dynamic/%s_%d", name, count));
        register(id, texture);
        return id;
    }

    public void release(ResourceLocation id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }
}
