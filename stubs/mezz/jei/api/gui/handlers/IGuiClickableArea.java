// Stand-in for mezz.jei.api.gui.handlers.IGuiClickableArea (skeleton: members are added from the mod's callers).
package mezz.jei.api.gui.handlers;

public class IGuiClickableArea {
}
