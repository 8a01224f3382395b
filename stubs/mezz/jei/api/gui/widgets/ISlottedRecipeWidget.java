// Stand-in for JEI's ISlottedRecipeWidget: a widget that owns some recipe slots and reports the hovered one.
package mezz.jei.api.gui.widgets;

import java.util.Optional;

import mezz.jei.api.gui.inputs.RecipeSlotUnderMouse;

public interface ISlottedRecipeWidget extends IRecipeWidget {
    Optional<RecipeSlotUnderMouse> getSlotUnderMouse(double mouseX, double mouseY);
}
