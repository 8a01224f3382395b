// Stand-in for Draconic Evolution's StackIngredient: an ingredient that needs a stack of a given size.
package com.brandon3055.draconicevolution.api.crafting;

import java.util.Arrays;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;

public class StackIngredient implements ICustomIngredient {
    private final Ingredient ingredient;
    private final int count;

    public StackIngredient(Ingredient ingredient, int count) {
        this.ingredient = ingredient;
        this.count = count;
    }

    public static Ingredient of(int count, Ingredient ingredient) {
        return new StackIngredient(ingredient, count).toVanilla();
    }

    public int getCount() {
        return count;
    }

    @Override
    public boolean test(ItemStack stack) {
        return ingredient.test(stack) && stack.getCount() >= count;
    }

    @Override
    public Stream<ItemStack> getItems() {
        return Arrays.stream(ingredient.getItems()).map(stack -> stack.copyWithCount(count));
    }
}
