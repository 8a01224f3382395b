// Stand-in for net.minecraft.world.level.chunk.LevelChunk (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
