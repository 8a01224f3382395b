// Stand-in for FTB Quests' WeightedReward: a reward with its weight in a reward table.
package dev.ftb.mods.ftbquests.quest.loot;

import dev.ftb.mods.ftbquests.quest.reward.Reward;

public class WeightedReward {
    private final Reward reward;
    private final float weight;

    public WeightedReward(Reward reward, float weight) {
        this.reward = reward;
        this.weight = weight;
    }

    public Reward getReward() {
        return reward;
    }

    public float getWeight() {
        return weight;
    }
}
