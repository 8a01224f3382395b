// Stand-in for Mekanism's ItemStackIngredient: an item ingredient with the count a recipe needs.
package mekanism.api.recipes.ingredients;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class ItemStackIngredient {
    private final Ingredient ingredient;
    private final int amount;

    private ItemStackIngredient(Ingredient ingredient, int amount) {
        this.ingredient = ingredient;
        this.amount = amount;
    }

    public static ItemStackIngredient of(Ingredient ingredient, int amount) {
        return new ItemStackIngredient(ingredient, amount);
    }

    /** The type matches, whatever the count. */
    public boolean testType(ItemStack stack) {
        return !stack.isEmpty() && ingredient.test(stack);
    }

    public boolean test(ItemStack stack) {
        return testType(stack) && stack.getCount() >= amount;
    }

    public long getNeededAmount(ItemStack stack) {
        return testType(stack) ? amount : 0L;
    }

    /** The stacks the ingredient stands for, each of the needed count (JEI display). */
    public List<ItemStack> getRepresentations() {
        return Arrays.stream(ingredient.getItems()).filter(stack -> !stack.isEmpty())
                .map(stack -> stack.copyWithCount(amount)).toList();
    }

    public boolean hasNoMatchingInstances() {
        return amount <= 0 || ingredient.hasNoItems();
    }
}
