// Stand-in for net.minecraft.network.chat.ComponentSerialization (skeleton: members are added from the mod's callers).
package net.minecraft.network.chat;

public class ComponentSerialization {
}
