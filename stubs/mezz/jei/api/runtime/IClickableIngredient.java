// Stand-in for JEI's IClickableIngredient: an ingredient shown on a screen and the area it covers.
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.client.renderer.Rect2i;

public final class IClickableIngredient<T> {
    private final ITypedIngredient<T> ingredient;
    private final Rect2i area;

    public IClickableIngredient(ITypedIngredient<T> ingredient, Rect2i area) {
        this.ingredient = ingredient;
        this.area = area;
    }

    public ITypedIngredient<T> getTypedIngredient() {
        return ingredient;
    }

    public Rect2i getArea() {
        return area;
    }
}
