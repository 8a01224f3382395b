// Stand-in for JEI's IFocus: an ingredient looked up in a role (e.g. recipes using it as catalyst).
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.ITypedIngredient;

public final class IFocus<V> {
    private final RecipeIngredientRole role;
    private final ITypedIngredient<V> value;

    public IFocus(RecipeIngredientRole role, ITypedIngredient<V> value) {
        this.role = role;
        this.value = value;
    }

    public RecipeIngredientRole getRole() {
        return role;
    }

    public ITypedIngredient<V> getTypedValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Focus[" + role + " " + value + "]";
    }
}
