// Stand-in for Minecraft's ServerboundChatPacket: a chat line a player sent (its signing is left out).
package net.minecraft.network.protocol.game;

/**
 * Not a Packet here.
 */
public record ServerboundChatPacket(String message) {
}
