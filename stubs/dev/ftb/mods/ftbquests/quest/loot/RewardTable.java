// Stand-in for FTB Quests' RewardTable: weighted rewards (and an empty weight) rolled at random.
package dev.ftb.mods.ftbquests.quest.loot;

import dev.ftb.mods.ftbquests.quest.reward.Reward;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

public class RewardTable {
    private final List<WeightedReward> rewards = new ArrayList<>();
    private float emptyWeight;

    public WeightedReward addReward(Reward reward, float weight) {
        WeightedReward entry = new WeightedReward(reward, weight);
        rewards.add(entry);
        return entry;
    }

    public void setEmptyWeight(float emptyWeight) {
        this.emptyWeight = emptyWeight;
    }

    public List<WeightedReward> getWeightedRewards() {
        return List.copyOf(rewards);
    }

    /**
     * Draws attempts times by weight; with includeEmpty the empty weight can also be drawn,
     * giving nothing for that attempt.
     */
    public List<WeightedReward> generateWeightedRandomRewards(RandomSource random, int attempts,
            boolean includeEmpty) {
        float total = includeEmpty ? emptyWeight : 0F;
        for (WeightedReward entry : rewards) {
            total += Math.max(0F, entry.getWeight());
        }
        List<WeightedReward> drawn = new ArrayList<>();
        if (total <= 0F) {
            return drawn;
        }
        for (int i = 0; i < attempts; i++) {
            float roll = random.nextFloat() * total;
            for (WeightedReward entry : rewards) {
                roll -= Math.max(0F, entry.getWeight());
                if (roll < 0F) {
                    drawn.add(entry);
                    break;
                }
            }
        }
        return drawn;
    }
}
