// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: chunk data as a player gets it, the blocks and the
// update tags of their block entities (light is not simulated).
package net.minecraft.network.protocol.game;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Minecraft's is a class of chunk coordinates and encoded data.
 */
public record ClientboundLevelChunkWithLightPacket(Map<BlockPos, BlockState> blocks, Map<BlockPos, CompoundTag> blockEntityTags)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) { listener.handleLevelChunkWithLight(this); }
}
