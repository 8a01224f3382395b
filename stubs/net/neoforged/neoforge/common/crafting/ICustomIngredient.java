// Stand-in for NeoForge's ICustomIngredient: an ingredient with its own matching rule, wrapped by a vanilla Ingredient.
package net.neoforged.neoforge.common.crafting;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public interface ICustomIngredient {
    boolean test(ItemStack stack);

    /** Example stacks that match, for displays and lookups. */
    Stream<ItemStack> getItems();

    default Ingredient toVanilla() {
        return new Ingredient(this);
    }
}
