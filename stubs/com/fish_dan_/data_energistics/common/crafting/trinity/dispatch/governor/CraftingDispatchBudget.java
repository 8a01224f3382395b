// Stand-in for Data Energistics' CraftingDispatchBudget: the budget of a crafting dispatch step, passed through by the mod's mixin.
package com.fish_dan_.data_energistics.common.crafting.trinity.dispatch.governor;

public class CraftingDispatchBudget {
}
