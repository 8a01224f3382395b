// Stand-in for mekanism.api.recipes.ItemStackToChemicalRecipe (skeleton: members are added from the mod's callers).
package mekanism.api.recipes;

public class ItemStackToChemicalRecipe {
}
