// Stand-in for com.blakebr0.mysticalagriculture.api.crafting.IInfusionRecipe (skeleton: members are added from the mod's callers).
package com.blakebr0.mysticalagriculture.api.crafting;

public class IInfusionRecipe {
}
