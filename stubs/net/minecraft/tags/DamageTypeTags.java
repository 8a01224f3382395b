// Stand-in for net.minecraft.tags.DamageTypeTags (skeleton: members are added from the mod's callers).
package net.minecraft.tags;

public class DamageTypeTags {
}
