// Stand-in for ZeroCore's IRecipeResult: a recipe's output stack and its amount.
package it.zerono.mods.zerocore.lib.recipe.result;

public interface IRecipeResult<T> {
    T getResult();

    long getAmount();
}
