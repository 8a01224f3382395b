// Stand-in for Immersive Engineering's CokeOvenRecipe: an item baked into an output and creosote.
package blusunrize.immersiveengineering.api.crafting;

import blusunrize.immersiveengineering.api.crafting.cache.CachedRecipeList;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

public class CokeOvenRecipe implements Recipe<SingleRecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("immersiveengineering", "coke_oven");
    public static final RecipeType<CokeOvenRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<CokeOvenRecipe>simple(ID));
    public static final CachedRecipeList<CokeOvenRecipe> RECIPES = new CachedRecipeList<>(() -> TYPE);

    public final IngredientWithSize input;
    public final ItemStack output;
    /** Millibuckets of creosote per bake. */
    public final int creosoteOutput;

    public CokeOvenRecipe(IngredientWithSize input, ItemStack output, int creosoteOutput) {
        this.input = input;
        this.output = output;
        this.creosoteOutput = creosoteOutput;
    }

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return input.test(in.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput in, HolderLookup.Provider registries) {
        return output.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    /** Built in code here, never read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        // Returns null in this stub, while Immersive Engineering's class returns its registered
        // coke oven serializer.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
