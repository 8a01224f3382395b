// Stand-in for dev.ftb.mods.ftbquests.quest.task.Task (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbquests.quest.task;

public class Task {
}
