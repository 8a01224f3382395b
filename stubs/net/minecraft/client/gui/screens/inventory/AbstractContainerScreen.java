// Stand-in for net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (skeleton: members are added from the mod's callers).
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen<T> {
}
