// Stand-in for FTB Quests' XPLevelsReward: experience levels for the player.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;

import net.minecraft.server.level.ServerPlayer;

public class XPLevelsReward extends Reward {
    private final int levels;

    public XPLevelsReward(long id, Quest quest, int levels) {
        super(id, quest);
        this.levels = levels;
    }

    @Override
    public boolean claim(ServerPlayer player, boolean notify) {
        // The notify flag is ignored here; FTB Quests also shows a toast of the levels gained when
        // notify is true.
        player.giveExperienceLevels(levels);
        return true;
    }
}
