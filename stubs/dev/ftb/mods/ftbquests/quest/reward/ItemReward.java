// Stand-in for dev.ftb.mods.ftbquests.quest.reward.ItemReward (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbquests.quest.reward;

public class ItemReward {
}
