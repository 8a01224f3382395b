// Stand-in for mekanism.api.recipes.ItemStackToFluidOptionalItemRecipe (skeleton: members are added from the mod's callers).
package mekanism.api.recipes;

public class ItemStackToFluidOptionalItemRecipe {
    public static class FluidOptionalItemOutput {
    }
}
