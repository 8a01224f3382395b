// Stand-in for net.minecraft.client.multiplayer.ClientLevel (skeleton: members are added from the mod's callers).
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
