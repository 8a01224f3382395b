// Stand-in for ZeroCore's ItemStackRecipeIngredient: an item ingredient with the count needed.
package it.zerono.mods.zerocore.lib.recipe.ingredient;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Wraps a vanilla Ingredient with a count; empty stacks never match, and examples carry that
 * count.
 */
public class ItemStackRecipeIngredient implements IRecipeIngredient<ItemStack> {
    private final Ingredient ingredient;
    private final int amount;

    public ItemStackRecipeIngredient(Ingredient ingredient, int amount) {
        this.ingredient = ingredient;
        this.amount = amount;
    }

    @Override
    public List<ItemStack> getMatchingElements() {
        return Arrays.stream(ingredient.getItems()).filter(s -> !s.isEmpty()).map(s -> s.copyWithCount(amount)).toList();
    }

    @Override
    public long getAmount(ItemStack stack) {
        return testIgnoreAmount(stack) ? amount : 0;
    }

    @Override
    public boolean testIgnoreAmount(ItemStack stack) {
        return !stack.isEmpty() && ingredient.test(stack);
    }
}
