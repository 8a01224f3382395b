// Stand-in for mezz.jei.api.ingredients.IIngredientType (skeleton: members are added from the mod's callers).
package mezz.jei.api.ingredients;

public class IIngredientType<T> {
}
