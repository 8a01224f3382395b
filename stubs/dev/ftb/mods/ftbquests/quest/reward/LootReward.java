// Stand-in for FTB Quests' LootReward: a random reward whose table may also roll nothing.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.loot.RewardTable;
import dev.ftb.mods.ftbquests.quest.loot.WeightedReward;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;

public class LootReward extends RandomReward {
    public LootReward(long id, Quest quest, RewardTable table) {
        super(id, quest, table);
    }

    @Override
    protected Collection<WeightedReward> roll(ServerPlayer player) {
        return getTable().generateWeightedRandomRewards(player.getRandom(), 1, true);
    }
}
