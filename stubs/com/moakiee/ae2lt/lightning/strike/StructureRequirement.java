// Stand-in for AE2 Lightning Tech's StructureRequirement: a block at an offset from the struck centre, used up or kept.
package com.moakiee.ae2lt.lightning.strike;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

public record StructureRequirement(BlockPos offset, Block block, boolean consume) {
}
