// Stand-in for net.minecraft.core.SectionPos (skeleton: members are added from the mod's callers).
package net.minecraft.core;

public class SectionPos {
}
