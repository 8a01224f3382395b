// Stand-in for Ex Deorum's HammerRecipe: a block crushed by a hammer into a random amount of the result.
package thedarkcolour.exdeorum.recipe.hammer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

import thedarkcolour.exdeorum.recipe.ProbabilityRecipe;

/**
 * ProbabilityRecipe whose recipe type, exdeorum:hammer, is registered once at class load and
 * returned by getType.
 */
public class HammerRecipe extends ProbabilityRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("exdeorum", "hammer");
    public static final RecipeType<HammerRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<HammerRecipe>simple(ID));

    public HammerRecipe(Ingredient ingredient, ItemStack result, NumberProvider resultAmount) {
        super(ingredient, result, resultAmount);
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
