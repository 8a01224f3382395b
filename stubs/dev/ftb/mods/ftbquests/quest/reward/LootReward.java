// Stand-in for dev.ftb.mods.ftbquests.quest.reward.LootReward (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbquests.quest.reward;

public class LootReward {
}
