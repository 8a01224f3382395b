// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParams (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
