// Stand-in for net.minecraft.world.level.storage.loot.LootParams (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.storage.loot;

public class LootParams {
}
