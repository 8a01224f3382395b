// Stand-in for net.minecraft.client.renderer.texture.TextureAtlas (skeleton: members are added from the mod's callers).
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
