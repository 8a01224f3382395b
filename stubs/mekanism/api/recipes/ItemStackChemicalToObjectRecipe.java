// Stand-in for mekanism.api.recipes.ItemStackChemicalToObjectRecipe (skeleton: members are added from the mod's callers).
package mekanism.api.recipes;

public class ItemStackChemicalToObjectRecipe<T> {
}
