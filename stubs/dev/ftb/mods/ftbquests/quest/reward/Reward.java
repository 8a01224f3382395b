// Stand-in for FTB Quests' Reward: something a completed quest gives; claim grants it to a player.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.BaseQuestFile;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;

import net.minecraft.server.level.ServerPlayer;

public abstract class Reward extends QuestObjectBase {
    private final Quest quest;
    private boolean team;

    protected Reward(long id, Quest quest) {
        super(id);
        this.quest = quest;
    }

    public final Quest getQuest() {
        return quest;
    }

    @Override
    public BaseQuestFile getQuestFile() {
        return quest.getQuestFile();
    }

    /** Team rewards are claimed once for the whole team. */
    public boolean isTeamReward() {
        return team;
    }

    public void setTeamReward(boolean team) {
        this.team = team;
    }

    /** Grants the reward; false when nothing could be given. */
    public abstract boolean claim(ServerPlayer player, boolean notify);
}
