// Stand-in for net.minecraft.world.level.storage.loot.BuiltInLootTables (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.storage.loot;

public class BuiltInLootTables {
}
