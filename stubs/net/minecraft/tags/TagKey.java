// Stand-in for net.minecraft.tags.TagKey (skeleton: members are added from the mod's callers).
package net.minecraft.tags;

public class TagKey<T> {
}
