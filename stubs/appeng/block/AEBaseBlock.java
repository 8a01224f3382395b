// Stand-in for AE2's AEBaseBlock: base of AE2's blocks, with AE2's metal block properties.
package appeng.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class AEBaseBlock extends Block {
    public AEBaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Properties of AE2's metal machine blocks. */
    public static BlockBehaviour.Properties metalProps() {
        return BlockBehaviour.Properties.of().strength(2.2f).sound(SoundType.METAL);
    }
}
