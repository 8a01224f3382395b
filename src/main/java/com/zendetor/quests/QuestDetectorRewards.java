/*
 * Turns a completed quest's claimable rewards into item stacks and deferred effects, then delivers
 * all items in one all-or-nothing step before applying effects and marking rewards claimed.
 * Delivery plans each insertion into the storage's protected cells against cell copies and a
 * simulated copy of the player's main inventory, and commits only when everything fits; a cell
 * that takes less than it promised rolls back what was already inserted. Nested random tables
 * expand recursively up to a fixed depth, and a reward with any part that cannot be prepared is
 * skipped whole.
 */
package com.zendetor.quests;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;

import com.zendetor.ZendeTor;
import com.zendetor.QuestDetectorBlockEntity;
import com.zendetor.protection.ProtectionStorage;

import dev.ftb.mods.ftbquests.events.ClaimRewardEvent;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.loot.RewardTable;
import dev.ftb.mods.ftbquests.quest.loot.WeightedReward;
import dev.ftb.mods.ftbquests.quest.reward.AdvancementReward;
import dev.ftb.mods.ftbquests.quest.reward.AllTableReward;
import dev.ftb.mods.ftbquests.quest.reward.CurrencyReward;
import dev.ftb.mods.ftbquests.quest.reward.ItemReward;
import dev.ftb.mods.ftbquests.quest.reward.LootReward;
import dev.ftb.mods.ftbquests.quest.reward.RandomReward;
import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.reward.StageReward;
import dev.ftb.mods.ftbquests.quest.reward.ToastReward;
import dev.ftb.mods.ftbquests.quest.reward.XPLevelsReward;
import dev.ftb.mods.ftbquests.quest.reward.XPReward;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Delivers quest rewards into the grid's protected cells, with the rest going
 * to the player's inventory, and applies non-item reward effects.
 */
final class QuestDetectorRewards {
    /**
     * Random-table recursion stops at this depth, failing the reward being prepared.
     */
    private static final int MAX_NESTING = 8;

    private QuestDetectorRewards() {
    }

    static boolean supports(Reward reward) {
        var type = reward.getClass();
        // Compares exact classes, so subclasses of these reward types are not supported.
        return type == ItemReward.class || type == RandomReward.class || type == LootReward.class
            || type == AllTableReward.class || nonItems(reward);
    }

    private static boolean nonItems(Reward reward) {
        var type = reward.getClass();
        return type == XPReward.class || type == XPLevelsReward.class || type == AdvancementReward.class
            || type == StageReward.class || type == CurrencyReward.class || type == ToastReward.class;
    }

    static void claim(
        QuestDetectorBlockEntity machine,
        MEStorage storage,
        TeamData data,
        Quest quest,
        UUID recipient,
        ServerPlayer player,
        boolean shared
    ) {
        if (!data.isCompleted(quest) || data.isLocked()) return;

        var planned = new ArrayList<Planned>();
        var items = new LinkedHashMap<AEItemKey, Long>();
        var random = player != null ? player.getRandom() : machine.getLevel().getRandom();
        for (var reward : quest.getRewards()) {
            // A reward is skipped if unsupported, a team reward on an unshared claim, not ready
            // for this recipient, or cancelled by the pre-claim event when a player is present.
            if (!supports(reward) || (reward.isTeamReward() && !shared) || !data.isRewardReadyToClaim(recipient, reward)
                || (player != null && ClaimRewardEvent.Pre.EVENT.invoker().onClaim(reward, player).isFalse())) continue;
            var stacks = new ArrayList<ItemStack>();
            var effects = new ArrayList<Reward>();
            // A failed prepare discards the partly filled local lists, so no part of that reward
            // is delivered.
            if (!prepare(machine, reward, random, recipient, player, stacks, effects, 0)) continue;
            for (var stack : stacks) {
                var key = AEItemKey.of(stack);
                // Counts for the same item merge across rewards; a total past Long.MAX_VALUE
                // throws from addExact.
                if (key != null && stack.getCount() > 0) items.merge(key, (long) stack.getCount(), Math::addExact);
            }
            planned.add(new Planned(reward, effects, !stacks.isEmpty()));
        }
        if (planned.isEmpty()) return;

        var playerInventory = player == null ? null : player.getInventory();
        var source = player == null ? IActionSource.ofMachine(machine) : IActionSource.ofPlayer(player);
        // If the items cannot all be placed, the method returns before any reward is marked
        // claimed.
        if (!items.isEmpty() && !deliver(storage, playerInventory, items, source)) return;

        for (var reward : planned) {
            // A reward counts as applied if it gave items or had no effects; otherwise at least
            // one effect must succeed.
            boolean applied = reward.hadItems || reward.effects.isEmpty();
            for (var effect : reward.effects) {
                // A throwing effect is logged and the remaining effects still run.
                try { applied |= effect.claim(player, false); }
                catch (RuntimeException error) {
                    ZendeTor.LOGGER.warn(
                        "Could not apply quest reward effect {}", effect.getId(), error
                    );
                }
            }
            if (applied) data.markRewardAsClaimed(recipient, reward.reward, System.currentTimeMillis());
        }
    }

    private static boolean prepare(
        QuestDetectorBlockEntity machine,
        Reward reward,
        RandomSource random,
        UUID recipient,
        ServerPlayer player,
        List<ItemStack> stacks,
        List<Reward> effects,
        int depth
    ) {
        if (depth >= MAX_NESTING || !supports(reward)) return false;
        if (reward instanceof ItemReward item) {
            // Item rewards need the mixin accessor; a one-only reward also needs a player who does
            // not already carry the item.
            if (!(item instanceof QuestDetectorItemRewardAccess access)
                || (access.ae2mm$onlyOne() && (player == null || player.getInventory().contains(item.getItem()))))
                return false;
            int range = access.ae2mm$randomBonus();
            // Negative bounds mean no auto-fill, and Integer.MAX_VALUE is refused because range +
            // 1 would overflow.
            if (range < 0 || range == Integer.MAX_VALUE) return false;
            // The bonus is 0 to range inclusive: base 3 with range 2 gives 3, 4 or 5.
            long count = (long) item.getCount() + random.nextInt(range + 1);
            if (count <= 0L || count > Integer.MAX_VALUE || item.getItem().isEmpty()) return false;
            var stack = item.getItem().copyWithCount((int) count);
            var level = (ServerLevel) machine.getLevel();
            if (ClaimRewardEvent.GrantItem.EVENT.invoker().onClaimItem(
                player, recipient, level, machine, stack
            ).isFalse()) return false;
            stacks.add(stack);
            return true;
        }
        if (reward instanceof RandomReward roll) {
            var table = roll.getTable();
            if (table == null) return false;
            for (var weighted : draw(roll, table, random)) {
                // Each drawn entry is prepared one level deeper, and any failure fails the whole
                // random reward.
                if (!prepare(machine, weighted.getReward(), random, recipient, player, stacks, effects, depth + 1))
                    return false;
            }
            return true;
        }
        // Non-item rewards are queued as effects only when a player is present, failing otherwise.
        return player != null && effects.add(reward);
    }

    static Collection<WeightedReward> draw(RandomReward reward, RewardTable table, RandomSource random) {
        // An all-table reward yields every entry; other random rewards roll once, passing whether
        // the reward is a loot reward.
        return reward instanceof AllTableReward ? table.getWeightedRewards()
            : table.generateWeightedRandomRewards(random, 1, reward instanceof LootReward);
    }

    static boolean deliver(MEStorage storage, Inventory inventory, Map<AEItemKey, Long> items, IActionSource source) {
        // Without a player the simulated inventory is empty, so only items the cells fully take
        // can be delivered.
        var simulation = inventory == null ? new ArrayList<ItemStack>()
            : new ArrayList<>(inventory.items.stream().map(ItemStack::copy).toList());
        var writes = new ArrayList<Move>();
        var cells = ProtectionStorage.cells(storage);
        var intoCells = new LinkedHashMap<AEItemKey, Long>();
        for (var entry : items.entrySet()) {
            var key = entry.getKey();
            long remaining = entry.getValue();
            for (var cell : cells) {
                // The live cell's simulated answer, clamped to what is left, bounds what is
                // offered to the copy; the copy's accepted amount is what gets reserved.
                long offer = Math.clamp(cell.live().insert(key, remaining, Actionable.SIMULATE, source), 0L, remaining);
                if (offer == 0L) continue;
                long fits = cell.copy().insert(key, offer, Actionable.MODULATE, source);
                if (fits > 0L) {
                    writes.add(new Move(cell.live(), key, fits));
                    intoCells.merge(key, fits, Long::sum);
                    remaining -= fits;
                }
                // Example: 100 items, cell A reserving 64 and cell B 36, leaves 0 for the
                // inventory.
                if (remaining == 0L) break;
            }
            // Whatever the cells cannot take must fit the simulated inventory, or delivery fails
            // before anything real is written.
            if (!fitBackpack(simulation, inventory == null ? 0 : inventory.getMaxStackSize(), key, remaining)) return false;
        }
        var committed = new ArrayList<Move>();
        try {
            for (var write : writes) {
                long inserted = Math.clamp(
                    write.storage.insert(write.key, write.amount, Actionable.MODULATE, source),
                    0L, write.amount
                );
                if (inserted > 0L) committed.add(new Move(write.storage, write.key, inserted));
                // A cell taking less than its reservation aborts the commit; the partial amount is
                // still recorded so it gets undone.
                if (inserted != write.amount)
                    throw new IllegalStateException("Reserved reward cell rejected part of its insertion");
            }
        } catch (RuntimeException error) {
            // Undone in reverse order by extracting what each write inserted; rollback failures
            // are attached to the original error.
            for (int i = committed.size() - 1; i >= 0; i--) {
                var commit = committed.get(i);
                try {
                    if (commit.storage.extract(commit.key, commit.amount, Actionable.MODULATE, source) != commit.amount)
                        ZendeTor.LOGGER.error("Could not undo an unexpected partial quest reward delivery");
                } catch (RuntimeException rollback) {
                    error.addSuppressed(rollback);
                }
            }
            ZendeTor.LOGGER.warn("Quest reward storage changed during delivery", error);
            return false;
        }
        if (inventory != null) {
            for (int i = 0; i < simulation.size(); i++) {
                // Only slots whose simulated stack differs are written back to the real inventory.
                if (!ItemStack.matches(inventory.items.get(i), simulation.get(i))) inventory.setItem(i, simulation.get(i));
            }
            inventory.setChanged();
        }
        // Signals go out only for items that actually entered cells.
        intoCells.keySet().forEach(item -> QuestDetectorSignals.received(storage, item));
        return true;
    }

    static boolean fitBackpack(List<ItemStack> slots, int limit, AEItemKey key, long amount) {
        // The stack limit is the smaller of the inventory limit and the item's own; a limit of 0
        // means nothing fits.
        int maxStack = Math.min(limit, key.getReadOnlyStack().getMaxStackSize());
        // Matching stacks are topped up first, then empty slots are filled. Example: 70 of a
        // 64-stack item with one slot at 60 adds 4 there, then 64 and 2 into two empty slots.
        for (int i = 0; i < slots.size() && amount > 0L; i++) {
            var slot = slots.get(i);
            if (!key.matches(slot)) continue;
            int add = (int) Math.min(amount, Math.max(0, maxStack - slot.getCount()));
            slot.grow(add);
            amount -= add;
        }
        for (int i = 0; i < slots.size() && amount > 0L; i++) {
            if (!slots.get(i).isEmpty()) continue;
            int add = (int) Math.min(amount, maxStack);
            slots.set(i, key.toStack(add));
            amount -= add;
        }
        // The slot list is changed in place even when not everything fits.
        return amount == 0L;
    }

    /**
     * A prepared reward: its deferred effects and whether it delivered any items.
     */
    private record Planned(Reward reward, List<Reward> effects, boolean hadItems) {
    }

    /**
     * An insertion into one storage, used both for planned writes and for committed ones to undo.
     */
    private record Move(MEStorage storage, AEItemKey key, long amount) {
    }
}
