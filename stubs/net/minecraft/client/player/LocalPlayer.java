// Stand-in for net.minecraft.client.player.LocalPlayer (skeleton: members are added from the mod's callers).
package net.minecraft.client.player;

public class LocalPlayer {
}
