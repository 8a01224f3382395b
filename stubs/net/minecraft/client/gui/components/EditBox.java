// Stand-in for net.minecraft.client.gui.components.EditBox (skeleton: members are added from the mod's callers).
package net.minecraft.client.gui.components;

public class EditBox {
}
