// Stand-in for JEI's IRecipeLayoutBuilder: records the slots a category adds for one recipe.
// Slots (role, position, ingredients), the transfer button position and focus links are read back
// with the getters.
package mezz.jei.api.gui.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotDrawablesView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;

/**
 * A concrete recorder here, while JEI's is an interface; the getters return copies, with slots in
 * the order they were added.
 */
public class IRecipeLayoutBuilder {
    private final List<IRecipeSlotBuilder> slots = new ArrayList<>();
    private final List<List<IIngredientAcceptor<?>>> focusLinks = new ArrayList<>();
    private int[] transferButton;

    public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
        IRecipeSlotBuilder slot = new IRecipeSlotBuilder(role, x, y);
        slots.add(slot);
        return slot;
    }

    public IRecipeSlotBuilder addOutputSlot(int x, int y) {
        return addSlot(RecipeIngredientRole.OUTPUT, x, y);
    }

    /**
     * Only stores the position; nothing here moves a button.
     */
    public void moveRecipeTransferButton(int x, int y) {
        transferButton = new int[] {x, y};
    }

    /**
     * Only records each group; JEI makes the linked slots cycle together.
     */
    public void createFocusLink(IIngredientAcceptor<?>... linked) {
        focusLinks.add(List.of(linked));
    }

    // --- stand-in-only ---

    /** Runs the category's setRecipe on a fresh builder and returns it. */
    public static <T> IRecipeLayoutBuilder setUp(IRecipeCategory<T> category, T recipe, IFocusGroup focuses) {
        IRecipeLayoutBuilder builder = new IRecipeLayoutBuilder();
        category.setRecipe(builder, recipe, focuses);
        return builder;
    }

    public List<IRecipeSlotBuilder> getSlots() {
        return List.copyOf(slots);
    }

    public List<IRecipeSlotBuilder> getSlots(RecipeIngredientRole role) {
        return slots.stream().filter(slot -> slot.getRole() == role).toList();
    }

    public Optional<IRecipeSlotBuilder> getSlot(String name) {
        return slots.stream().filter(slot -> slot.getSlotName().filter(name::equals).isPresent()).findFirst();
    }

    /** {x, y} given to moveRecipeTransferButton, or null when it was not moved. */
    public int[] getTransferButtonPosition() {
        return transferButton == null ? null : transferButton.clone();
    }

    public List<List<IIngredientAcceptor<?>>> getFocusLinks() {
        return List.copyOf(focusLinks);
    }

    /** The slots as JEI hands them to draw, tooltips and transfer handlers. */
    public IRecipeSlotsView getSlotsView() {
        return new IRecipeSlotsView(slots);
    }

    public IRecipeSlotDrawablesView getDrawablesView() {
        return new IRecipeSlotDrawablesView(slots);
    }
}
