// Stand-in for net.minecraft.client.gui.components.Button (skeleton: members are added from the mod's callers).
package net.minecraft.client.gui.components;

public class Button {
    public static class OnPress {
    }
}
