// Stand-in for mekanism.api.recipes.basic.BasicItemStackToFluidOptionalItemRecipe (skeleton: members are added from the mod's callers).
package mekanism.api.recipes.basic;

public class BasicItemStackToFluidOptionalItemRecipe {
}
