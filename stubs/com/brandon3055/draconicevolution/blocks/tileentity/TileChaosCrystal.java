// Stand-in for com.brandon3055.draconicevolution.blocks.tileentity.TileChaosCrystal (skeleton: members are added from the mod's callers).
package com.brandon3055.draconicevolution.blocks.tileentity;

public class TileChaosCrystal {
}
