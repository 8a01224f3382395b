// Stand-in for com.moakiee.thunderbolt.api.crafting.batch.IBatchCraftingProvider (skeleton: members are added from the mod's callers).
package com.moakiee.thunderbolt.api.crafting.batch;

public interface IBatchCraftingProvider {
}
