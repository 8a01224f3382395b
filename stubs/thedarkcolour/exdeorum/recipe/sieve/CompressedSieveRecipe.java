// Stand-in for Ex Deorum's CompressedSieveRecipe: a compressed material sifted through a mesh.
package thedarkcolour.exdeorum.recipe.sieve;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/**
 * SieveRecipe with its own recipe type, exdeorum:compressed_sieve, registered at class load; every
 * field comes from SieveRecipe.
 */
public class CompressedSieveRecipe extends SieveRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("exdeorum", "compressed_sieve");
    public static final RecipeType<CompressedSieveRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<CompressedSieveRecipe>simple(ID));

    public CompressedSieveRecipe(Ingredient ingredient, Ingredient mesh, ItemStack result, NumberProvider resultAmount,
            boolean byHandOnly, boolean dependsOnNbt) {
        super(ingredient, mesh, result, resultAmount, byHandOnly, dependsOnNbt);
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
