// Stand-in for FTB Quests' QuestObjectBase: anything in a quest file with a numeric id.
package dev.ftb.mods.ftbquests.quest;

public abstract class QuestObjectBase {
    protected final long id;

    protected QuestObjectBase(long id) {
        this.id = id;
    }

    public final long getId() {
        return id;
    }

    public abstract BaseQuestFile getQuestFile();
}
