// Stand-in for mekanism.api.recipes.FluidToFluidRecipe (skeleton: members are added from the mod's callers).
package mekanism.api.recipes;

public class FluidToFluidRecipe {
}
