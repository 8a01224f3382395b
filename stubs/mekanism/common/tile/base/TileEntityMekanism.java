// Stand-in for mekanism.common.tile.base.TileEntityMekanism (skeleton: members are added from the mod's callers).
package mekanism.common.tile.base;

public class TileEntityMekanism {
}
