// Stand-in for FTB Quests' TeamData: one team's task progress, completions and reward claims.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.events.ClaimRewardEvent;
import dev.ftb.mods.ftbquests.events.ObjectCompletedEvent;
import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class TeamData {
    /** Claims of team rewards are stored under this player id. */
    private static final UUID TEAM = new UUID(0L, 0L);

    private final UUID teamId;
    private final BaseQuestFile file;
    private final Map<Long, Long> progress = new HashMap<>();
    private final Map<Long, Long> completed = new HashMap<>();
    private final Map<UUID, Map<Long, Long>> claimed = new HashMap<>();
    private boolean locked;

    public TeamData(UUID teamId, BaseQuestFile file) {
        this.teamId = teamId;
        this.file = file;
    }

    public UUID getTeamId() {
        return teamId;
    }

    public BaseQuestFile getFile() {
        return file;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isCompleted(QuestObject object) {
        return completed.containsKey(object.getId());
    }

    /** A quest can progress once every dependency is completed. */
    public boolean canStartTasks(Quest quest) {
        return quest.getDependencies().stream().allMatch(this::isCompleted);
    }

    public long getProgress(Task task) {
        return progress.getOrDefault(task.getId(), 0L);
    }

    /**
     * Stores the clamped progress. Reaching the task's maximum completes the task and, once all
     * its tasks are done, the quest; each completion is announced through ObjectCompletedEvent.
     */
    public void setProgress(Task task, long value) {
        long clamped = Math.max(0L, Math.min(value, task.getMaxProgress()));
        progress.put(task.getId(), clamped);
        if (clamped < task.getMaxProgress()) {
            completed.remove(task.getId());
            completed.remove(task.getQuest().getId());
            return;
        }
        if (completed.containsKey(task.getId())) {
            return;
        }
        completed.put(task.getId(), System.currentTimeMillis());
        ObjectCompletedEvent.TASK.invoker().apply(new ObjectCompletedEvent.TaskEvent(this, task));
        // Completion stops at the quest here; FTB Quests also completes the chapter and then the
        // whole file once all their quests are done, and fires their events.
        Quest quest = task.getQuest();
        if (!isCompleted(quest) && quest.getTasksAsList().stream().allMatch(this::isCompleted)) {
            completed.put(quest.getId(), System.currentTimeMillis());
            ObjectCompletedEvent.QUEST.invoker().apply(new ObjectCompletedEvent.QuestEvent(this, quest));
        }
    }

    public boolean isRewardClaimed(UUID player, Reward reward) {
        return claimed.getOrDefault(claimant(player, reward), Map.of()).containsKey(reward.getId());
    }

    public boolean isRewardReadyToClaim(UUID player, Reward reward) {
        return isCompleted(reward.getQuest()) && !isRewardClaimed(player, reward);
    }

    public void markRewardAsClaimed(UUID player, Reward reward, long date) {
        claimed.computeIfAbsent(claimant(player, reward), id -> new HashMap<>()).put(reward.getId(), date);
    }

    /** A player's claim from the quest book: checks readiness and the pre-claim veto, then grants. */
    public boolean claimReward(ServerPlayer player, Reward reward, boolean notify) {
        if (locked || !isRewardReadyToClaim(player.getUUID(), reward)
                || ClaimRewardEvent.Pre.EVENT.invoker().onClaim(reward, player).isFalse()
                || !reward.claim(player, notify)) {
            return false;
        }
        markRewardAsClaimed(player.getUUID(), reward, System.currentTimeMillis());
        return true;
    }

    private static UUID claimant(UUID player, Reward reward) {
        return reward.isTeamReward() ? TEAM : player;
    }
}
