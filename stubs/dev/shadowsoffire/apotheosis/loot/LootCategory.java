// Stand-in for dev.shadowsoffire.apotheosis.loot.LootCategory (skeleton: members are added from the mod's callers).
package dev.shadowsoffire.apotheosis.loot;

public class LootCategory {
}
