// Stand-in for AE2's SkyStoneTankBlock: the sky stone fluid tank block.
package appeng.block.storage;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.storage.SkyStoneTankBlockEntity;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * This stub adds no item use, while AE2's tank block fills or drains its tank from a fluid
 * container in the player's hand.
 */
public class SkyStoneTankBlock extends AEBaseEntityBlock<SkyStoneTankBlockEntity> {
    public SkyStoneTankBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
