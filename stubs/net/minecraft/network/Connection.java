// Stand-in for Minecraft's Connection: the network link a packet came over (no real link here).
package net.minecraft.network;

/**
 * Empty here, with no channel, unlike the game's Connection, which wraps a Netty channel.
 */
public class Connection {
}
