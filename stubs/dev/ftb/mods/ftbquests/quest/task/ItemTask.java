// Stand-in for dev.ftb.mods.ftbquests.quest.task.ItemTask (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbquests.quest.task;

public class ItemTask {
}
