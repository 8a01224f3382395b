// Stand-in for JEI's IRecipeSlotDrawablesView: the drawable slots of a recipe layout, as extras see them.
package mezz.jei.api.gui.ingredient;

import java.util.List;

public class IRecipeSlotDrawablesView {
    private final List<? extends IRecipeSlotDrawable> slots;

    public IRecipeSlotDrawablesView(List<? extends IRecipeSlotDrawable> slots) {
        this.slots = List.copyOf(slots);
    }

    public List<IRecipeSlotDrawable> getSlots() {
        return List.copyOf(slots);
    }
}
