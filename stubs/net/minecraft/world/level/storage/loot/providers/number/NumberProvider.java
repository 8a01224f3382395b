// Stand-in for net.minecraft.world.level.storage.loot.providers.number.NumberProvider (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.storage.loot.providers.number;

public class NumberProvider {
}
