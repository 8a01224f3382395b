// Stand-in for com.blakebr0.mysticalagriculture.api.crafting.IAwakeningRecipe (skeleton: members are added from the mod's callers).
package com.blakebr0.mysticalagriculture.api.crafting;

public class IAwakeningRecipe {
}
