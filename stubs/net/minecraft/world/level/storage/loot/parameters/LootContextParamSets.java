// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParamSets (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
}
