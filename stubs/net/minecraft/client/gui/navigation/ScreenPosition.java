// Stand-in for net.minecraft.client.gui.navigation.ScreenPosition (skeleton: members are added from the mod's callers).
package net.minecraft.client.gui.navigation;

public class ScreenPosition {
}
