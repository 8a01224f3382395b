// Stand-in for net.minecraft.client.renderer.RenderType (skeleton: members are added from the mod's callers).
package net.minecraft.client.renderer;

public class RenderType {
}
