// Stand-in for mezz.jei.api.recipe.category.IRecipeCategory (skeleton: members are added from the mod's callers).
package mezz.jei.api.recipe.category;

public interface IRecipeCategory<T> {
}
