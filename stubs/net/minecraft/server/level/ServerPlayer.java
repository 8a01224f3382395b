// Stand-in for net.minecraft.server.level.ServerPlayer (skeleton: members are added from the mod's callers).
package net.minecraft.server.level;

public class ServerPlayer {
}
