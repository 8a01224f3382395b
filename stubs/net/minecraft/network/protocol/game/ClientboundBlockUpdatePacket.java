// Stand-in for net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket (skeleton: members are added from the mod's callers).
package net.minecraft.network.protocol.game;

public class ClientboundBlockUpdatePacket {
}
