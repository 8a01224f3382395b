// Stand-in for FTB Quests' Quest: tasks, rewards, dependencies and the repeat/sequential flags.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.ArrayList;
import java.util.List;

public class Quest extends QuestObject {
    private final Chapter chapter;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Reward> rewards = new ArrayList<>();
    private final List<QuestObject> dependencies = new ArrayList<>();
    private boolean canRepeat;
    private boolean requireSequentialTasks;

    public Quest(long id, Chapter chapter) {
        super(id);
        this.chapter = chapter;
    }

    @Override
    public BaseQuestFile getQuestFile() {
        return chapter.getQuestFile();
    }

    public <T extends Task> T addTask(T task) {
        tasks.add(task);
        return task;
    }

    public <T extends Reward> T addReward(T reward) {
        rewards.add(reward);
        return reward;
    }

    public void addDependency(QuestObject dependency) {
        dependencies.add(dependency);
    }

    public List<QuestObject> getDependencies() {
        return List.copyOf(dependencies);
    }

    public List<Task> getTasksAsList() {
        return List.copyOf(tasks);
    }

    public List<Reward> getRewards() {
        return List.copyOf(rewards);
    }

    public boolean canBeRepeated() {
        return canRepeat;
    }

    public void setCanRepeat(boolean canRepeat) {
        this.canRepeat = canRepeat;
    }

    public boolean getRequireSequentialTasks() {
        return requireSequentialTasks;
    }

    public void setRequireSequentialTasks(boolean requireSequentialTasks) {
        this.requireSequentialTasks = requireSequentialTasks;
    }
}
