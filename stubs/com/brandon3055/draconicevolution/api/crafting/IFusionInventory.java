// Stand-in for com.brandon3055.draconicevolution.api.crafting.IFusionInventory (skeleton: members are added from the mod's callers).
package com.brandon3055.draconicevolution.api.crafting;

public interface IFusionInventory {
}
