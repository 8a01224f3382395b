// Stand-in for mekanism.api.recipes.ElectrolysisRecipe (skeleton: members are added from the mod's callers).
package mekanism.api.recipes;

public class ElectrolysisRecipe {
    public static class ElectrolysisRecipeOutput {
    }
}
