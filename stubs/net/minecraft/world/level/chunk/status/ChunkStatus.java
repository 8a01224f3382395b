// Stand-in for net.minecraft.world.level.chunk.status.ChunkStatus (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
