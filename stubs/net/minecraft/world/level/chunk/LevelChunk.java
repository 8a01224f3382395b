// Stand-in for Minecraft's LevelChunk: a 16x16 column of a level, a view onto the level's blocks there.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() { return pos; }

    /** The block entities whose position lies in this chunk. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // Returns a fresh map scanned from the whole level; Minecraft returns the chunk's own map.
        Map<BlockPos, BlockEntity> result = new LinkedHashMap<>();
        for (BlockEntity entity : level.blockEntities()) {
            if (new ChunkPos(entity.getBlockPos()).equals(pos)) result.put(entity.getBlockPos(), entity);
        }
        return result;
    }
}
