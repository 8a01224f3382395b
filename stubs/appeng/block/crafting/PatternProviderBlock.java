// Stand-in for AE2's PatternProviderBlock: the pattern provider block.
package appeng.block.crafting;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.crafting.PatternProviderBlockEntity;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * This stub adds no block state or use action, while AE2's pattern provider block has a
 * push-direction property and opens its screen when used.
 */
public class PatternProviderBlock extends AEBaseEntityBlock<PatternProviderBlockEntity> {
    public PatternProviderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
