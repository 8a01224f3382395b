// Stand-in for net.minecraft.nbt.StringTag (skeleton: members are added from the mod's callers).
package net.minecraft.nbt;

public class StringTag {
}
