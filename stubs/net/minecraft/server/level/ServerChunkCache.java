// Stand-in for Minecraft's ServerChunkCache: the server level's chunks (every chunk in bounds counts as loaded); the
// blocks changed in a tick go to the level's players at its end, and a joining player gets the level's chunk data.
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    private final Set<BlockPos> changed = new LinkedHashSet<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        // No loading or ticket check happens in this stub, unlike Minecraft, where getChunkNow
        // returns only chunks that are already fully loaded.
        return level.hasChunk(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }

    /** Marks the block to be sent to the players at the end of the tick. */
    public void blockChanged(BlockPos pos) { changed.add(pos.immutable()); }

    /**
     * Sends each changed block to the level's players: its state, then its block entity's update
     * packet, or where it has none, its update tag as chunk data carries it.
     */
    public void broadcastChanges() {
        List<BlockPos> positions = List.copyOf(changed);
        changed.clear();
        for (BlockPos pos : positions) {
            BlockEntity entity = level.getBlockEntity(pos);
            Packet<ClientGamePacketListener> update = entity == null ? null : entity.getUpdatePacket();
            if (entity != null && update == null) {
                // When a block entity has no update packet, Minecraft sends nothing for it, but
                // this stub still sends its update tag inside a chunk packet.
                update = new ClientboundLevelChunkWithLightPacket(Map.of(), Map.of(pos, entity.getUpdateTag(level.registryAccess())));
            }
            ClientboundBlockUpdatePacket block = new ClientboundBlockUpdatePacket(pos, level.getBlockState(pos));
            // Every player in the level gets the change, unlike Minecraft, which sends it only to
            // players whose view includes that chunk.
            for (ServerPlayer player : level.players()) {
                player.connection.send(block);
                if (update != null) player.connection.send(update);
            }
        }
    }

    /** The joining player gets the level's blocks and the update tags of its block entities. */
    public void sendChunks(ServerPlayer player) {
        Map<BlockPos, CompoundTag> tags = new LinkedHashMap<>();
        for (BlockEntity entity : level.blockEntities()) tags.put(entity.getBlockPos(), entity.getUpdateTag(level.registryAccess()));
        player.connection.send(new ClientboundLevelChunkWithLightPacket(level.blocks(), tags));
    }
}
