// Stand-in for AE2's AEBaseBlockItem: the item form of AE2 blocks.
package appeng.block;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class AEBaseBlockItem extends BlockItem {
    public AEBaseBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
