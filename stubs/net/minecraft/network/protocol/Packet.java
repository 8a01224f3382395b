// Stand-in for Minecraft's Packet: a message for a packet listener (here only carried, never sent).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
