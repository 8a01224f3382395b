// Stand-in for net.minecraft.client.renderer.BiomeColors (skeleton: members are added from the mod's callers).
package net.minecraft.client.renderer;

public class BiomeColors {
}
