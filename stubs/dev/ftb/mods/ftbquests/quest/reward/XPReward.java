// Stand-in for FTB Quests' XPReward: experience points for the player.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;

import net.minecraft.server.level.ServerPlayer;

public class XPReward extends Reward {
    private final int xp;

    public XPReward(long id, Quest quest, int xp) {
        super(id, quest);
        this.xp = xp;
    }

    @Override
    public boolean claim(ServerPlayer player, boolean notify) {
        // The notify flag is ignored here; FTB Quests also shows a toast of the points gained when
        // notify is true.
        player.giveExperiencePoints(xp);
        return true;
    }
}
