// Stand-in for net.minecraft.tags.ItemTags (skeleton: members are added from the mod's callers).
package net.minecraft.tags;

public class ItemTags {
}
