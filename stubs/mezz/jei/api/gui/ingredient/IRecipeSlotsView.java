// Stand-in for JEI's IRecipeSlotsView: the slots a category laid out for one recipe, in order.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;

/**
 * JEI's also offers findSlotByName; here there are only the two listings.
 */
public class IRecipeSlotsView {
    private final List<? extends IRecipeSlotView> slots;

    public IRecipeSlotsView(List<? extends IRecipeSlotView> slots) {
        this.slots = List.copyOf(slots);
    }

    public List<IRecipeSlotView> getSlotViews() {
        return List.copyOf(slots);
    }

    public List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
        return slots.stream().filter(slot -> slot.getRole() == role).map(slot -> (IRecipeSlotView) slot).toList();
    }
}
