// Stand-in for mekanism.api.recipes.ChemicalDissolutionRecipe (skeleton: members are added from the mod's callers).
package mekanism.api.recipes;

public class ChemicalDissolutionRecipe {
}
