// Stand-in for Productive Bees' BeeConversionRecipe: a bee fed an item turns into another species.
package cy.jdkdigital.productivebees.common.recipe;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import java.util.function.Supplier;

import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

public class BeeConversionRecipe extends BeeRecipe {
    public final Supplier<BeeIngredient> source;
    public final Supplier<BeeIngredient> result;
    public final Ingredient item;

    public BeeConversionRecipe(Supplier<BeeIngredient> source, Supplier<BeeIngredient> result, Ingredient item) {
        this.source = source;
        this.result = result;
        this.item = item;
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.BEE_CONVERSION_TYPE.get();
    }
}
