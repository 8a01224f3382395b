// Stand-in for net.minecraft.world.level.storage.loot.LootContext (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.storage.loot;

public class LootContext {
}
