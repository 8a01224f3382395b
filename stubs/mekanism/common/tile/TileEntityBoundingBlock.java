// Stand-in for mekanism.common.tile.TileEntityBoundingBlock (skeleton: members are added from the mod's callers).
package mekanism.common.tile;

public class TileEntityBoundingBlock {
}
