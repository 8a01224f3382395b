// Stand-in for FTB Quests' ClaimRewardEvent: veto points before a reward or a reward item is given.
package dev.ftb.mods.ftbquests.events;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import dev.ftb.mods.ftbquests.quest.reward.Reward;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ClaimRewardEvent {
    private ClaimRewardEvent() {
    }

    @FunctionalInterface
    public interface Pre {
        Event<Pre> EVENT = new Event<>(listeners -> (reward, player) ->
                Event.firstInterrupt(listeners, l -> l.onClaim(reward, player)));

        EventResult onClaim(Reward reward, ServerPlayer player);
    }

    /** Asked for each item stack a reward hands out; the source is the block giving it, if any. */
    @FunctionalInterface
    public interface GrantItem {
        Event<GrantItem> EVENT = new Event<>(listeners -> (player, recipient, level, source, stack) ->
                Event.firstInterrupt(listeners, l -> l.onClaimItem(player, recipient, level, source, stack)));

        EventResult onClaimItem(ServerPlayer player, UUID recipient, ServerLevel level, BlockEntity source,
                ItemStack stack);
    }
}
