// Stand-in for FTB Quests' StageReward: gives the player a stage, kept as an entity tag.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;

import net.minecraft.server.level.ServerPlayer;

public class StageReward extends Reward {
    private final String stage;

    public StageReward(long id, Quest quest, String stage) {
        super(id, quest);
        this.stage = stage;
    }

    @Override
    public boolean claim(ServerPlayer player, boolean notify) {
        return player.addTag(stage);
    }
}
