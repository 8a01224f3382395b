// Stand-in for mezz.jei.api.ingredients.IIngredientRenderer (skeleton: members are added from the mod's callers).
package mezz.jei.api.ingredients;

public interface IIngredientRenderer<T> {
}
