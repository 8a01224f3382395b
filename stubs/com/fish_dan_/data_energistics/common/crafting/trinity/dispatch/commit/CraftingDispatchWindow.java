// Stand-in for Data Energistics' CraftingDispatchWindow: the window of a crafting dispatch step, passed through by the mod's mixin.
package com.fish_dan_.data_energistics.common.crafting.trinity.dispatch.commit;

public class CraftingDispatchWindow {
}
