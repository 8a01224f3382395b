// Stand-in for ExtendedAE's CircuitCutterRecipe: one counted item input cut into the output.
package com.glodblock.github.extendedae.recipe;

import com.glodblock.github.glodium.recipe.stack.IngredientStack;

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

public class CircuitCutterRecipe implements Recipe<RecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("extendedae", "circuit_cutter");
    public static final RecipeType<CircuitCutterRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<CircuitCutterRecipe>simple(ID));

    public final IngredientStack.Item input;
    public final ItemStack output;

    public CircuitCutterRecipe(IngredientStack.Item input, ItemStack output) {
        this.input = input;
        this.output = output;
    }

    public IngredientStack.Item getInput() {
        return input;
    }

    @Override
    public boolean matches(RecipeInput in, Level level) {
        return in.size() > 0 && input.getIngredient().test(in.getItem(0)) && in.getItem(0).getCount() >= input.getAmount();
    }

    @Override
    public ItemStack assemble(RecipeInput in, HolderLookup.Provider registries) {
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
        // This stub returns null, unlike ExtendedAE, which loads circuit cutter recipes from data
        // packs through a registered serializer.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
