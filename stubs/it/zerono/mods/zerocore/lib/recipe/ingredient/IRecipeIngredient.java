// Stand-in for ZeroCore's IRecipeIngredient: what a recipe accepts of one kind of stack, and how much of it.
package it.zerono.mods.zerocore.lib.recipe.ingredient;

import java.util.List;

public interface IRecipeIngredient<T> {
    /** Example stacks, each with the amount needed. */
    List<T> getMatchingElements();

    /** The amount needed when the stack is accepted, 0 otherwise. */
    long getAmount(T stack);

    boolean testIgnoreAmount(T stack);
}
