// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf (skeleton: members are added from the mod's callers).
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
