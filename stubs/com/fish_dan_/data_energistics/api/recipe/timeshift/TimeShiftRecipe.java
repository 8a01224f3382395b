// Stand-in for Data Energistics' TimeShiftRecipe: counted item inputs shifted through time into results (the host loads
// this class for the mod, so it also registers the mod's content looked up by id: data_meteorite_2, data_corrosion_liquid).
package com.fish_dan_.data_energistics.api.recipe.timeshift;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class TimeShiftRecipe implements Recipe<RecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("data_energistics", "time_shift");
    public static final RecipeType<TimeShiftRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<TimeShiftRecipe>simple(ID));

    static {
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("data_energistics", "data_meteorite_2"),
                new Item(new Item.Properties()));
        Registry.register(BuiltInRegistries.FLUID, ResourceLocation.fromNamespaceAndPath("data_energistics", "data_corrosion_liquid"),
                new Fluid() {
                    @Override
                    public boolean isSource(FluidState state) {
                        return true;
                    }
                });
    }

    public record ItemInput(Ingredient ingredient, int count) {
    }

    private final List<ItemInput> itemInputs;
    private final List<ItemStack> results;

    public TimeShiftRecipe(List<ItemInput> itemInputs, List<ItemStack> results) {
        this.itemInputs = List.copyOf(itemInputs);
        this.results = List.copyOf(results);
    }

    public List<ItemInput> getItemInputs() {
        return itemInputs;
    }

    public List<ItemStack> getResults() {
        return results;
    }

    /** Each counted input must be found among the given stacks. */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        for (ItemInput input : itemInputs) {
            int found = 0;
            for (int i = 0; i < in.size(); i++) if (input.ingredient().test(in.getItem(i))) found += in.getItem(i).getCount();
            if (found < input.count()) return false;
        }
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
        return results.isEmpty() ? ItemStack.EMPTY : results.getFirst();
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
