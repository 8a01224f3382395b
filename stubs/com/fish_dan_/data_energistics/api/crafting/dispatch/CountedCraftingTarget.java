// Stand-in for com.fish_dan_.data_energistics.api.crafting.dispatch.CountedCraftingTarget (skeleton: members are added from the mod's callers).
package com.fish_dan_.data_energistics.api.crafting.dispatch;

public class CountedCraftingTarget {
}
