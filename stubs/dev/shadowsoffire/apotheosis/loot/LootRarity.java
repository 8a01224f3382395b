// Stand-in for Apotheosis's LootRarity: a rarity named by its id.
package dev.shadowsoffire.apotheosis.loot;

import net.minecraft.resources.ResourceLocation;

public record LootRarity(ResourceLocation id) {
}
