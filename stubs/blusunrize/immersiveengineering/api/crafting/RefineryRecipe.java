// Stand-in for Immersive Engineering's RefineryRecipe: fluids refined, over an optional catalyst (kept), into a fluid.
package blusunrize.immersiveengineering.api.crafting;

import blusunrize.immersiveengineering.api.crafting.cache.CachedRecipeList;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

public class RefineryRecipe extends MultiblockRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("immersiveengineering", "refinery");
    /**
     * The recipe type is registered directly when this class first loads, while Immersive
     * Engineering registers it through a deferred register during mod loading.
     */
    public static final RecipeType<RefineryRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<RefineryRecipe>simple(ID));
    public static final CachedRecipeList<RefineryRecipe> RECIPES = new CachedRecipeList<>(() -> TYPE);

    public final Ingredient catalyst;

    public RefineryRecipe(List<SizedFluidIngredient> fluidInputs, Ingredient catalyst, FluidStack output) {
        super(List.of(), fluidInputs, List.of(), List.of(output));
        this.catalyst = catalyst;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
