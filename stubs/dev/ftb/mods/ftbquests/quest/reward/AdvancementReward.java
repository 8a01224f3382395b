// Stand-in for FTB Quests' AdvancementReward: awards every criterion of an advancement.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class AdvancementReward extends Reward {
    private final ResourceLocation advancement;

    public AdvancementReward(long id, Quest quest, ResourceLocation advancement) {
        super(id, quest);
        this.advancement = advancement;
    }

    @Override
    public boolean claim(ServerPlayer player, boolean notify) {
        var holder = player.server.getAdvancements().get(advancement);
        if (holder == null) {
            return false;
        }
        boolean awarded = false;
        // Always every criterion here; FTB Quests' AdvancementReward can name a single criterion.
        for (String criterion : holder.value().criteria().keySet()) {
            awarded |= player.getAdvancements().award(holder, criterion);
        }
        return awarded;
    }
}
