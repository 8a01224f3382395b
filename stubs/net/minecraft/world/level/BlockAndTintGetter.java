// Stand-in for Minecraft's BlockAndTintGetter: a block view that can also be drawn (tints are not computed here).
package net.minecraft.world.level;

/**
 * Declares no shading, light or tint methods, unlike Minecraft's.
 */
public interface BlockAndTintGetter extends BlockGetter {
}
