// Stand-in for Modonomicon's Multiblock: a block structure with its size.
package com.klikli_dev.modonomicon.api.multiblock;

import net.minecraft.core.Vec3i;

public interface Multiblock {
    Vec3i getSize();
}
