// Stand-in for net.minecraft.network.FriendlyByteBuf (skeleton: members are added from the mod's callers).
package net.minecraft.network;

public class FriendlyByteBuf {
}
