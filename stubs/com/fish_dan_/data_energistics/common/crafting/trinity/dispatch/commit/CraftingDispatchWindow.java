// Stand-in for com.fish_dan_.data_energistics.common.crafting.trinity.dispatch.commit.CraftingDispatchWindow (skeleton: members are added from the mod's callers).
package com.fish_dan_.data_energistics.common.crafting.trinity.dispatch.commit;

public class CraftingDispatchWindow {
}
