// Stand-in for net.minecraft.util.profiling.ProfilerFiller (skeleton: members are added from the mod's callers).
package net.minecraft.util.profiling;

public class ProfilerFiller {
}
