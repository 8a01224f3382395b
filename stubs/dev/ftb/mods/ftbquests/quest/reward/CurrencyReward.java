// Stand-in for FTB Quests' CurrencyReward: coins of a currency mod; none is present here.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;

import net.minecraft.server.level.ServerPlayer;

public class CurrencyReward extends Reward {
    private final int coins;

    public CurrencyReward(long id, Quest quest, int coins) {
        super(id, quest);
        this.coins = coins;
    }

    /** Without a currency mod there is no account to pay into. */
    @Override
    public boolean claim(ServerPlayer player, boolean notify) {
        return false;
    }
}
