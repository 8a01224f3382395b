// Stand-in for Extreme Reactors' FluidizerFluidMixingRecipe: two fluids mixed into a fluid.
package it.zerono.mods.extremereactors.gamecontent.multiblock.fluidizer.recipe;

import it.zerono.mods.zerocore.lib.recipe.ingredient.FluidStackRecipeIngredient;
import it.zerono.mods.zerocore.lib.recipe.result.FluidStackRecipeResult;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * Holds two fluid ingredients and a fluid result, and registers its recipe type in the built-in
 * registry as soon as the class loads; matches accepts any input and the item result is empty.
 */
public class FluidizerFluidMixingRecipe implements Recipe<RecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("bigreactors", "fluidizerfluidmixing");
    public static final RecipeType<FluidizerFluidMixingRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<FluidizerFluidMixingRecipe>simple(ID));

    private final FluidStackRecipeIngredient ingredient1;
    private final FluidStackRecipeIngredient ingredient2;
    private final FluidStackRecipeResult result;

    public FluidizerFluidMixingRecipe(FluidStackRecipeIngredient ingredient1, FluidStackRecipeIngredient ingredient2, FluidStackRecipeResult result) {
        this.ingredient1 = ingredient1;
        this.ingredient2 = ingredient2;
        this.result = result;
    }

    public FluidStackRecipeIngredient getIngredient1() {
        return ingredient1;
    }

    public FluidStackRecipeIngredient getIngredient2() {
        return ingredient2;
    }

    public FluidStackRecipeResult getResult() {
        return result;
    }

    /** Both inputs are fluids, which the machine checks. */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        return true;
    }

    @Override
    public ItemStack assemble(RecipeInput in, HolderLookup.Provider registries) {
        return getResultItem(registries).copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    /** Built in code here, never read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
