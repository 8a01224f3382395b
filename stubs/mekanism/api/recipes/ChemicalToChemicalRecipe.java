// Stand-in for mekanism.api.recipes.ChemicalToChemicalRecipe (skeleton: members are added from the mod's callers).
package mekanism.api.recipes;

public class ChemicalToChemicalRecipe {
}
