// Stand-in for FTB Quests' Task: a step of a quest with a maximum progress.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.BaseQuestFile;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObject;

public abstract class Task extends QuestObject {
    private final Quest quest;

    protected Task(long id, Quest quest) {
        super(id);
        this.quest = quest;
    }

    public final Quest getQuest() {
        return quest;
    }

    @Override
    public BaseQuestFile getQuestFile() {
        return quest.getQuestFile();
    }

    public long getMaxProgress() {
        return 1L;
    }

    public boolean consumesResources() {
        return false;
    }

    /** Tasks fed by items as they arrive, listed by the file's getSubmitTasks. */
    public boolean submitItemsOnInventoryChange() {
        return false;
    }
}
