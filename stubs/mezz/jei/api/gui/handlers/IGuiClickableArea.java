// Stand-in for JEI's IGuiClickableArea: an area of a screen that opens recipes when clicked.
package mezz.jei.api.gui.handlers;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.renderer.Rect2i;

public interface IGuiClickableArea {
    Rect2i getArea();

    default void getTooltip(ITooltipBuilder tooltip) {
    }

    void onClick(IFocusFactory focusFactory, IRecipesGui recipesGui);
}
