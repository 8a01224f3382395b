// Stand-in for JEI's IGuiContainerHandler: clickable areas and ingredients of a container screen.
// Both are empty unless the handler overrides them.
package mezz.jei.api.gui.handlers;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.runtime.IClickableIngredient;

/**
 * JEI's also declares getGuiExtraAreas, which is empty by default.
 */
public interface IGuiContainerHandler<T> {
    default Collection<IGuiClickableArea> getGuiClickableAreas(T containerScreen, double guiMouseX, double guiMouseY) {
        return List.of();
    }

    default Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
            IClickableIngredientFactory builder, T containerScreen, double mouseX, double mouseY) {
        return Optional.empty();
    }
}
