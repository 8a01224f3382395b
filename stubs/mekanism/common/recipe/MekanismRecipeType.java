// Stand-in for mekanism.common.recipe.MekanismRecipeType (skeleton: members are added from the mod's callers).
package mekanism.common.recipe;

public class MekanismRecipeType {
}
