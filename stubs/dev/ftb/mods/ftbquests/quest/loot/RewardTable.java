// Stand-in for dev.ftb.mods.ftbquests.quest.loot.RewardTable (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbquests.quest.loot;

public class RewardTable {
}
