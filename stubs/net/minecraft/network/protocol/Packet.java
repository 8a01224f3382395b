// Stand-in for net.minecraft.network.protocol.Packet (skeleton: members are added from the mod's callers).
package net.minecraft.network.protocol;

public class Packet<T> {
}
