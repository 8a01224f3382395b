// Stand-in for FTB Quests' AllTableReward: claims every entry of its reward table.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.loot.RewardTable;
import dev.ftb.mods.ftbquests.quest.loot.WeightedReward;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;

public class AllTableReward extends RandomReward {
    public AllTableReward(long id, Quest quest, RewardTable table) {
        super(id, quest, table);
    }

    @Override
    protected Collection<WeightedReward> roll(ServerPlayer player) {
        return getTable().getWeightedRewards();
    }
}
