// Stand-in for net.minecraft.client.gui.components.Tooltip (skeleton: members are added from the mod's callers).
package net.minecraft.client.gui.components;

public class Tooltip {
}
