// Stand-in for Mekanism's ITypeBlock: a block described by a BlockType (its attributes).
package mekanism.common.block.interfaces;

import mekanism.common.content.blocktype.BlockType;

public interface ITypeBlock {
    BlockType getType();
}
