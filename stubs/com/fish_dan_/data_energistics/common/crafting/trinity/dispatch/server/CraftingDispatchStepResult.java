// Stand-in for Data Energistics' CraftingDispatchStepResult: the result of one crafting dispatch step, passed through by the mod's mixin.
package com.fish_dan_.data_energistics.common.crafting.trinity.dispatch.server;

public class CraftingDispatchStepResult {
}
