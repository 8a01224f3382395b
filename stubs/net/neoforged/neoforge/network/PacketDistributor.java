// Stand-in for net.neoforged.neoforge.network.PacketDistributor (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
