// Stand-in for net.minecraft.tags.FluidTags (skeleton: members are added from the mod's callers).
package net.minecraft.tags;

public class FluidTags {
}
