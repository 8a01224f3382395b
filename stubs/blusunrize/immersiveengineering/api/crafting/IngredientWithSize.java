// Stand-in for Immersive Engineering's IngredientWithSize: an ingredient and how many items it takes.
package blusunrize.immersiveengineering.api.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class IngredientWithSize {
    private final Ingredient basePredicate;
    private final int count;

    public IngredientWithSize(Ingredient basePredicate, int count) {
        this.basePredicate = basePredicate;
        this.count = count;
    }

    public Ingredient getBaseIngredient() {
        return basePredicate;
    }

    public int getCount() {
        return count;
    }

    public boolean test(ItemStack stack) {
        return basePredicate.test(stack) && stack.getCount() >= count;
    }
}
