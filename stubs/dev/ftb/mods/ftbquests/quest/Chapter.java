// Stand-in for FTB Quests' Chapter: a group of quests in a file.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;

public class Chapter extends QuestObject {
    private final BaseQuestFile file;
    private final List<Quest> quests = new ArrayList<>();

    public Chapter(long id, BaseQuestFile file) {
        super(id);
        this.file = file;
    }

    @Override
    public BaseQuestFile getQuestFile() {
        return file;
    }

    public Quest addQuest() {
        Quest quest = new Quest(file.newID(), this);
        quests.add(quest);
        return quest;
    }

    public List<Quest> getQuests() {
        return List.copyOf(quests);
    }
}
