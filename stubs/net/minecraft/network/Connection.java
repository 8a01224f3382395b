// Stand-in for net.minecraft.network.Connection (skeleton: members are added from the mod's callers).
package net.minecraft.network;

public class Connection {
}
