// Stand-in for mekanism.api.recipes.MekanismRecipe (skeleton: members are added from the mod's callers).
package mekanism.api.recipes;

public class MekanismRecipe<T> {
}
