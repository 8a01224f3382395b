// Stand-in for FTB Quests' ItemReward: a stack, plus a random bonus count, given to the player.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.events.ClaimRewardEvent;
import dev.ftb.mods.ftbquests.quest.Quest;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ItemReward extends Reward {
    private final ItemStack item;
    private final int count;
    /** Up to this many extra items are added at random. */
    private int randomBonus;
    /** Skipped for a player who already holds the item. */
    private boolean onlyOne;

    public ItemReward(long id, Quest quest, ItemStack item, int count) {
        super(id, quest);
        this.item = item.copyWithCount(1);
        this.count = count;
    }

    public ItemStack getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public void setRandomBonus(int randomBonus) {
        this.randomBonus = randomBonus;
    }

    public void setOnlyOne(boolean onlyOne) {
        this.onlyOne = onlyOne;
    }

    @Override
    public boolean claim(ServerPlayer player, boolean notify) {
        if (item.isEmpty() || onlyOne && player.getInventory().contains(item)) {
            return false;
        }
        int total = count + (randomBonus > 0 ? player.getRandom().nextInt(randomBonus + 1) : 0);
        if (total <= 0) {
            return false;
        }
        ItemStack stack = item.copyWithCount(total);
        if (ClaimRewardEvent.GrantItem.EVENT.invoker()
                .onClaimItem(player, player.getUUID(), (ServerLevel) player.level(), null, stack).isFalse()) {
            return false;
        }
        // The notify flag is ignored here; FTB Quests also shows the player an item toast when
        // notify is true.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
        return true;
    }
}
