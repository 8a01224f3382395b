// Stand-in for net.minecraft.ChatFormatting (skeleton: members are added from the mod's callers).
package net.minecraft;

public class ChatFormatting {
}
