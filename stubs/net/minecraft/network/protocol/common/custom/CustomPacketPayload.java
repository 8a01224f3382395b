// Stand-in for net.minecraft.network.protocol.common.custom.CustomPacketPayload (skeleton: members are added from the mod's callers).
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    public static class Type<T> {
    }
}
