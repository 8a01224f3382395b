// Stand-in for FTB Quests' ObjectCompletedEvent: a team completed a task or a quest.
package dev.ftb.mods.ftbquests.events;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObject;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.function.Function;

public class ObjectCompletedEvent<T extends QuestObject> {
    public static final Event<Function<TaskEvent, EventResult>> TASK =
            new Event<>(listeners -> event -> Event.firstInterrupt(listeners, l -> l.apply(event)));
    public static final Event<Function<QuestEvent, EventResult>> QUEST =
            new Event<>(listeners -> event -> Event.firstInterrupt(listeners, l -> l.apply(event)));

    private final TeamData data;
    private final T object;

    protected ObjectCompletedEvent(TeamData data, T object) {
        this.data = data;
        this.object = object;
    }

    public TeamData getData() {
        return data;
    }

    public T getObject() {
        return object;
    }

    public static class TaskEvent extends ObjectCompletedEvent<Task> {
        public TaskEvent(TeamData data, Task task) {
            super(data, task);
        }
    }

    public static class QuestEvent extends ObjectCompletedEvent<Quest> {
        public QuestEvent(TeamData data, Quest quest) {
            super(data, quest);
        }
    }
}
