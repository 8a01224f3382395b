// Stand-in for Industrial Foregoing's FluidExtractorRecipe: a log (or other input) that the extractor drains of a fluid.
package com.buuz135.industrial.recipe;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

public class FluidExtractorRecipe implements Recipe<SingleRecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("industrialforegoing", "fluid_extractor");
    public static final RecipeType<FluidExtractorRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<FluidExtractorRecipe>simple(ID));

    /**
     * Industrial Foregoing's recipe also names the block the input turns into and the chance of
     * that change; this stub has neither, so extraction never alters the input here.
     */
    public final Ingredient input;
    /** Fluid given per extraction. */
    public final FluidStack output;
    /** A fallback recipe, used only when no other recipe matches. */
    public final boolean defaultRecipe;

    public FluidExtractorRecipe(Ingredient input, FluidStack output, boolean defaultRecipe) {
        this.input = input;
        this.output = output;
        this.defaultRecipe = defaultRecipe;
    }

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return input.test(in.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput in, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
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
