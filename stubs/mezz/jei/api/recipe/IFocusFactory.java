// Stand-in for JEI's IFocusFactory: makes focuses from a role and a typed value.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;

public class IFocusFactory {
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V value) {
        return new IFocus<>(role, ITypedIngredient.of(type, value));
    }
}
