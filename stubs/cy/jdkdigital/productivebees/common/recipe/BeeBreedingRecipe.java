// Stand-in for Productive Bees' BeeBreedingRecipe: two parent species give an offspring species.
package cy.jdkdigital.productivebees.common.recipe;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import java.util.function.Supplier;

import net.minecraft.world.item.crafting.RecipeType;

public class BeeBreedingRecipe extends BeeRecipe {
    public final Supplier<BeeIngredient> parent1;
    public final Supplier<BeeIngredient> parent2;
    public final Supplier<BeeIngredient> offspring;

    public BeeBreedingRecipe(Supplier<BeeIngredient> parent1, Supplier<BeeIngredient> parent2,
            Supplier<BeeIngredient> offspring) {
        this.parent1 = parent1;
        this.parent2 = parent2;
        this.offspring = offspring;
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.BEE_BREEDING_TYPE.get();
    }
}
