// Stand-in for mezz.jei.api.gui.handlers.IGuiContainerHandler (skeleton: members are added from the mod's callers).
package mezz.jei.api.gui.handlers;

public class IGuiContainerHandler<T> {
}
