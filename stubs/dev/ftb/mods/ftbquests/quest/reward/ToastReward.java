// Stand-in for FTB Quests' ToastReward: a client toast message (nothing is drawn here).
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;

import net.minecraft.server.level.ServerPlayer;

public class ToastReward extends Reward {
    private final String description;

    public ToastReward(long id, Quest quest, String description) {
        super(id, quest);
        this.description = description;
    }

    @Override
    public boolean claim(ServerPlayer player, boolean notify) {
        // This always returns true and sends nothing; FTB Quests' ToastReward sends the toast to
        // the player's client.
        return true;
    }
}
