// Stand-in for dev.ftb.mods.ftbquests.item.MissingItem (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbquests.item;

public class MissingItem {
}
