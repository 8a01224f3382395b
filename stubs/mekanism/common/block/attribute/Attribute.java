// Stand-in for Mekanism's Attribute: a property of a Mekanism block, looked up by class.
package mekanism.common.block.attribute;

import mekanism.common.block.interfaces.ITypeBlock;

import net.minecraft.world.level.block.state.BlockState;

public interface Attribute {
    /** The block's attribute of that class, or null for other blocks and missing attributes. */
    static <T extends Attribute> T get(BlockState state, Class<T> type) {
        return state.getBlock() instanceof ITypeBlock block ? block.getType().get(type) : null;
    }
}
