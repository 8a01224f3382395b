// Stand-in for Productive Bees' BeeSpawningRecipe: a nest item plus bait spawns one of some bee species.
package cy.jdkdigital.productivebees.common.recipe;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

public class BeeSpawningRecipe extends BeeRecipe {
    public final Ingredient ingredient;
    public final Ingredient spawnItem;
    public final List<Supplier<BeeIngredient>> output;

    public BeeSpawningRecipe(Ingredient ingredient, Ingredient spawnItem, List<Supplier<BeeIngredient>> output) {
        this.ingredient = ingredient;
        this.spawnItem = spawnItem;
        this.output = List.copyOf(output);
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.BEE_SPAWNING_TYPE.get();
    }
}
