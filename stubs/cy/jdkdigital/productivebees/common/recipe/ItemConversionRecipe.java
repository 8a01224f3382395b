// Stand-in for Productive Bees' ItemConversionRecipe: bees pollinating an item turn it into another, by chance.
package cy.jdkdigital.productivebees.common.recipe;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

public class ItemConversionRecipe extends BeeRecipe {
    public final List<Supplier<BeeIngredient>> bees;
    public final Ingredient ingredient;
    public final ItemStack output;
    public final float chance;

    public ItemConversionRecipe(List<Supplier<BeeIngredient>> bees, Ingredient ingredient, ItemStack output,
            float chance) {
        this.bees = List.copyOf(bees);
        this.ingredient = ingredient;
        this.output = output.copy();
        this.chance = chance;
    }

    /** The bee species that can do the conversion. */
    public List<BeeIngredient> getBees() {
        return bees.stream().map(Supplier::get).toList();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.ITEM_CONVERSION_TYPE.get();
    }
}
