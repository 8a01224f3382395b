// Stand-in for net.minecraft.client.gui.GuiGraphics (skeleton: members are added from the mod's callers).
package net.minecraft.client.gui;

public class GuiGraphics {
}
