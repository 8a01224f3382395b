// Stand-in for Minecraft's Packet: a message for a packet listener, handled by the receiving side's listener.
package net.minecraft.network.protocol;

/**
 * In Minecraft handle is abstract.
 */
public interface Packet<T> {
    /** What the receiving side does with the packet; one that only draws does nothing here. */
    default void handle(T listener) {}
}
