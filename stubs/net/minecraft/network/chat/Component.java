// Stand-in for net.minecraft.network.chat.Component (skeleton: members are added from the mod's callers).
package net.minecraft.network.chat;

public class Component {
}
