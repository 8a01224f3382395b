// Stand-in for mezz.jei.api.recipe.RecipeIngredientRole (skeleton: members are added from the mod's callers).
package mezz.jei.api.recipe;

public class RecipeIngredientRole {
}
