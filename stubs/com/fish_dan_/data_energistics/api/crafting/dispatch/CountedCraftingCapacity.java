// Stand-in for com.fish_dan_.data_energistics.api.crafting.dispatch.CountedCraftingCapacity (skeleton: members are added from the mod's callers).
package com.fish_dan_.data_energistics.api.crafting.dispatch;

public class CountedCraftingCapacity {
}
