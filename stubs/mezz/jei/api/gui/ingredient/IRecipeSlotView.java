// Stand-in for JEI's IRecipeSlotView: read access to one slot of a recipe layout.
package mezz.jei.api.gui.ingredient;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeSlotView {
    RecipeIngredientRole getRole();

    List<ITypedIngredient<?>> getAllIngredients();

    Optional<ITypedIngredient<?>> getDisplayedIngredient();

    default <T> Optional<T> getDisplayedIngredient(IIngredientType<T> type) {
        return getDisplayedIngredient().flatMap(shown -> shown.getIngredient(type));
    }

    Optional<String> getSlotName();
}
