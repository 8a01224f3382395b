// Stand-in for mekanism.common.tile.machine.TileEntityNutritionalLiquifier (skeleton: members are added from the mod's callers).
package mekanism.common.tile.machine;

public class TileEntityNutritionalLiquifier {
}
