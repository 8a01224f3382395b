// Stand-in for com.brandon3055.draconicevolution.api.crafting.IFusionRecipe (skeleton: members are added from the mod's callers).
package com.brandon3055.draconicevolution.api.crafting;

public class IFusionRecipe {
}
