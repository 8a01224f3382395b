// Stand-in for mekanism.api.recipes.ingredients.ItemStackIngredient (skeleton: members are added from the mod's callers).
package mekanism.api.recipes.ingredients;

public class ItemStackIngredient {
}
