// Stand-in for net.minecraft.client.renderer.Rect2i (skeleton: members are added from the mod's callers).
package net.minecraft.client.renderer;

public class Rect2i {
}
