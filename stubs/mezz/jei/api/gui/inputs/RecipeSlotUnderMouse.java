// Stand-in for JEI's RecipeSlotUnderMouse: the hovered slot and the offset of the widget holding it.
package mezz.jei.api.gui.inputs;

import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;

import net.minecraft.client.gui.navigation.ScreenPosition;

public record RecipeSlotUnderMouse(IRecipeSlotDrawable slot, ScreenPosition offset) {
}
