// Stand-in for mekanism.api.recipes.SawmillRecipe (skeleton: members are added from the mod's callers).
package mekanism.api.recipes;

public class SawmillRecipe {
    public static class ChanceOutput {
    }
}
