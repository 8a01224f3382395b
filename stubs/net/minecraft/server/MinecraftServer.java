// Stand-in for net.minecraft.server.MinecraftServer (skeleton: members are added from the mod's callers).
package net.minecraft.server;

public class MinecraftServer {
}
