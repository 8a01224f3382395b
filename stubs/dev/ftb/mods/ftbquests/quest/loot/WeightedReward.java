// Stand-in for dev.ftb.mods.ftbquests.quest.loot.WeightedReward (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbquests.quest.loot;

public class WeightedReward {
}
