// Stand-in for net.minecraft.network.chat.MutableComponent (skeleton: members are added from the mod's callers).
package net.minecraft.network.chat;

public class MutableComponent {
}
