// Stand-in for Industrial Foregoing's DissolutionChamberRecipe: up to eight items in a fluid dissolve into an item and/or a fluid.
package com.buuz135.industrial.recipe;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

public class DissolutionChamberRecipe implements Recipe<RecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("industrialforegoing", "dissolution_chamber");
    public static final RecipeType<DissolutionChamberRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<DissolutionChamberRecipe>simple(ID));

    public final List<Ingredient> input;
    public final SizedFluidIngredient inputFluid;
    public final Optional<ItemStack> output;
    public final Optional<FluidStack> outputFluid;

    public DissolutionChamberRecipe(List<Ingredient> input, SizedFluidIngredient inputFluid,
            Optional<ItemStack> output, Optional<FluidStack> outputFluid) {
        this.input = List.copyOf(input);
        this.inputFluid = inputFluid;
        this.output = output;
        this.outputFluid = outputFluid;
    }

    /** Slot i must satisfy ingredient i. */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        // The input fluid is never checked here, unlike Industrial Foregoing, whose chamber also
        // needs the recipe's fluid in its tank before it crafts.
        if (in.size() < input.size()) return false;
        for (int i = 0; i < input.size(); i++) if (!input.get(i).test(in.getItem(i))) return false;
        return true;
    }

    @Override
    public ItemStack assemble(RecipeInput in, HolderLookup.Provider registries) {
        return output.map(ItemStack::copy).orElse(ItemStack.EMPTY);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output.orElse(ItemStack.EMPTY);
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
