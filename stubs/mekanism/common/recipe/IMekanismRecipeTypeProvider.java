// Stand-in for mekanism.common.recipe.IMekanismRecipeTypeProvider (skeleton: members are added from the mod's callers).
package mekanism.common.recipe;

public class IMekanismRecipeTypeProvider<T, U, V> {
}
