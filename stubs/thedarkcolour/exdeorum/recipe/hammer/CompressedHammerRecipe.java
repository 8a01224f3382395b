// Stand-in for Ex Deorum's CompressedHammerRecipe: a compressed block crushed by a compressed hammer.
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
 * ProbabilityRecipe under the recipe type exdeorum:compressed_hammer, registered once when the
 * class loads; getType returns it.
 */
public class CompressedHammerRecipe extends ProbabilityRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("exdeorum", "compressed_hammer");
    public static final RecipeType<CompressedHammerRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<CompressedHammerRecipe>simple(ID));

    public CompressedHammerRecipe(Ingredient ingredient, ItemStack result, NumberProvider resultAmount) {
        super(ingredient, result, resultAmount);
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
