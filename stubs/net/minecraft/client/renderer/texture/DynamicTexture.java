// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture (skeleton: members are added from the mod's callers).
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
