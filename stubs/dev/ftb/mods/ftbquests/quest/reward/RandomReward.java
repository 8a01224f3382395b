// Stand-in for FTB Quests' RandomReward: rolls one entry of a reward table and claims it.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.loot.RewardTable;
import dev.ftb.mods.ftbquests.quest.loot.WeightedReward;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;

public class RandomReward extends Reward {
    private final RewardTable table;

    public RandomReward(long id, Quest quest, RewardTable table) {
        super(id, quest);
        this.table = table;
    }

    public RewardTable getTable() {
        return table;
    }

    /** The entries this claim hands out. */
    protected Collection<WeightedReward> roll(ServerPlayer player) {
        return table.generateWeightedRandomRewards(player.getRandom(), 1, false);
    }

    @Override
    public boolean claim(ServerPlayer player, boolean notify) {
        if (table == null) {
            return false;
        }
        boolean given = false;
        for (WeightedReward entry : roll(player)) {
            given |= entry.getReward().claim(player, notify);
        }
        return given;
    }
}
