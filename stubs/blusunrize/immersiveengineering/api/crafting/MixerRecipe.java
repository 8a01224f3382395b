// Stand-in for Immersive Engineering's MixerRecipe: items mixed into a fluid to make another fluid.
package blusunrize.immersiveengineering.api.crafting;

import blusunrize.immersiveengineering.api.crafting.cache.CachedRecipeList;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

public class MixerRecipe extends MultiblockRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("immersiveengineering", "mixer");
    /**
     * The recipe type is registered directly when this class first loads, while Immersive
     * Engineering registers it through a deferred register during mod loading.
     */
    public static final RecipeType<MixerRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<MixerRecipe>simple(ID));
    public static final CachedRecipeList<MixerRecipe> RECIPES = new CachedRecipeList<>(() -> TYPE);

    public MixerRecipe(List<IngredientWithSize> inputs, SizedFluidIngredient fluidInput, FluidStack fluidOutput) {
        super(inputs, List.of(fluidInput), List.of(), List.of(fluidOutput));
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
