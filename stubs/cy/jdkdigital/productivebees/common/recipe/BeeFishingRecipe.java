// Stand-in for Productive Bees' BeeFishingRecipe: a bee species that fishing can catch, with its chance.
package cy.jdkdigital.productivebees.common.recipe;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import java.util.function.Supplier;

import net.minecraft.world.item.crafting.RecipeType;

public class BeeFishingRecipe extends BeeRecipe {
    public final Supplier<BeeIngredient> output;
    public final double chance;

    public BeeFishingRecipe(Supplier<BeeIngredient> output, double chance) {
        this.output = output;
        this.chance = chance;
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.BEE_FISHING_TYPE.get();
    }
}
