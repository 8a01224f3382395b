// Stand-in for Minecraft's ClientGamePacketListener: the client side that game packets are for.
package net.minecraft.network.protocol.game;

/**
 * Minecraft's declares far more handlers.
 */
public interface ClientGamePacketListener {
    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet);
}
