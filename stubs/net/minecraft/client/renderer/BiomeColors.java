// Stand-in for Minecraft's BiomeColors: biome tints; biomes are not modelled, so every position has the default water colour.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class BiomeColors {
    private static final int DEFAULT_WATER = 0x3F76E4;

    /**
     * The level and position are ignored.
     */
    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) { return DEFAULT_WATER; }
}
