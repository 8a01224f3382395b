// Stand-in for net.minecraft.client.gui.Font (skeleton: members are added from the mod's callers).
package net.minecraft.client.gui;

public class Font {
    public static class DisplayMode {
    }
}
