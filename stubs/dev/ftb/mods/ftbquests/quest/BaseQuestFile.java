// Stand-in for FTB Quests' BaseQuestFile: chapters, id allocation and per-team progress data.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.events.ClearFileCacheEvent;
import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class BaseQuestFile {
    private final List<Chapter> chapters = new ArrayList<>();
    private final Map<UUID, TeamData> teamData = new LinkedHashMap<>();
    private long lastId;
    private boolean loading;

    public abstract boolean isServerSide();

    public long newID() {
        return ++lastId;
    }

    public Chapter addChapter() {
        Chapter chapter = new Chapter(newID(), this);
        chapters.add(chapter);
        return chapter;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /** Every task that takes items as they arrive. */
    public List<Task> getSubmitTasks() {
        List<Task> tasks = new ArrayList<>();
        for (Chapter chapter : chapters) {
            for (Quest quest : chapter.getQuests()) {
                quest.getTasksAsList().stream().filter(Task::submitItemsOnInventoryChange).forEach(tasks::add);
            }
        }
        return tasks;
    }

    public TeamData getNullableTeamData(UUID team) {
        return teamData.get(team);
    }

    public TeamData getOrCreateTeamData(UUID team) {
        return teamData.computeIfAbsent(team, id -> new TeamData(id, this));
    }

    /** Drops cached lookups after the file changed and tells the listeners. */
    public void clearCachedData() {
        // This stub only fires the event, whereas FTB Quests first empties the file's own caches
        // and then fires it.
        ClearFileCacheEvent.EVENT.invoker().accept(this);
    }
}
