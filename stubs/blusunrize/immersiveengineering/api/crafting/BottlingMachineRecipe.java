// Stand-in for Immersive Engineering's BottlingMachineRecipe: items filled with a fluid into outputs.
package blusunrize.immersiveengineering.api.crafting;

import blusunrize.immersiveengineering.api.crafting.cache.CachedRecipeList;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

public class BottlingMachineRecipe extends MultiblockRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("immersiveengineering", "bottling_machine");
    /**
     * The recipe type is registered directly when this class first loads, while Immersive
     * Engineering registers it through a deferred register during mod loading.
     */
    public static final RecipeType<BottlingMachineRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<BottlingMachineRecipe>simple(ID));
    public static final CachedRecipeList<BottlingMachineRecipe> RECIPES = new CachedRecipeList<>(() -> TYPE);

    public BottlingMachineRecipe(List<IngredientWithSize> inputs, SizedFluidIngredient fluidInput, List<ItemStack> outputs) {
        super(inputs, List.of(fluidInput), outputs, List.of());
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
