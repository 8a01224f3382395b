// Stand-in for dev.ftb.mods.ftbquests.quest.Quest (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbquests.quest;

public class Quest {
}
