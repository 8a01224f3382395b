// Stand-in for Immersive Engineering's FermenterRecipe: an item fermented into a fluid and an item.
package blusunrize.immersiveengineering.api.crafting;

import blusunrize.immersiveengineering.api.crafting.cache.CachedRecipeList;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.FluidStack;

public class FermenterRecipe extends MultiblockRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("immersiveengineering", "fermenter");
    /**
     * The recipe type is registered directly when this class first loads, while Immersive
     * Engineering registers it through a deferred register during mod loading.
     */
    public static final RecipeType<FermenterRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<FermenterRecipe>simple(ID));
    public static final CachedRecipeList<FermenterRecipe> RECIPES = new CachedRecipeList<>(() -> TYPE);

    public FermenterRecipe(IngredientWithSize input, List<ItemStack> itemOutputs, List<FluidStack> fluidOutputs) {
        super(List.of(input), List.of(), itemOutputs, fluidOutputs);
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
