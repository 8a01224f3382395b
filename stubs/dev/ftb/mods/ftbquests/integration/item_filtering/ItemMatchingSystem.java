// Stand-in for dev.ftb.mods.ftbquests.integration.item_filtering.ItemMatchingSystem (skeleton: members are added from the mod's callers).
package dev.ftb.mods.ftbquests.integration.item_filtering;

public class ItemMatchingSystem {
}
