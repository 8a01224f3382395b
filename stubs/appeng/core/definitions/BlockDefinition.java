// Stand-in for AE2's BlockDefinition: an AE2 block with its block item, both under ae2:<id>.
package appeng.core.definitions;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

public class BlockDefinition<T extends Block> extends ItemDefinition<BlockItem> {
    private final T block;

    public BlockDefinition(ResourceLocation id, T block, BlockItem item) {
        super(id, item);
        this.block = block;
    }

    public T block() {
        return block;
    }
}
