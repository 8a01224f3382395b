// Stand-in for mekanism.api.recipes.PressurizedReactionRecipe (skeleton: members are added from the mod's callers).
package mekanism.api.recipes;

public class PressurizedReactionRecipe {
    public static class PressurizedReactionRecipeOutput {
    }
}
