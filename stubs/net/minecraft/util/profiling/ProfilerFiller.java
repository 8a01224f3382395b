// Stand-in for Minecraft's ProfilerFiller: the profiler handed to reloads (nothing is measured here).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
