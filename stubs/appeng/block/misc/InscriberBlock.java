// Stand-in for AE2's InscriberBlock: the inscriber machine block.
package appeng.block.misc;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.misc.InscriberBlockEntity;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * This stub adds no use action, while AE2's inscriber block opens the inscriber screen when a
 * player uses it.
 */
public class InscriberBlock extends AEBaseEntityBlock<InscriberBlockEntity> {
    public InscriberBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
