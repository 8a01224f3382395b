// Stand-in for ExtendedAE's CrystalAssemblerRecipe: counted item inputs and an optional fluid assembled into the output.
package com.glodblock.github.extendedae.recipe;

import com.glodblock.github.glodium.recipe.stack.IngredientStack;

import java.util.List;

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

public class CrystalAssemblerRecipe implements Recipe<RecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("extendedae", "crystal_assembler");
    public static final RecipeType<CrystalAssemblerRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<CrystalAssemblerRecipe>simple(ID));

    public final List<IngredientStack.Item> inputs;
    /** Null when the recipe takes no fluid. */
    public final IngredientStack.Fluid fluid;
    public final ItemStack output;

    public CrystalAssemblerRecipe(List<IngredientStack.Item> inputs, IngredientStack.Fluid fluid, ItemStack output) {
        this.inputs = List.copyOf(inputs);
        this.fluid = fluid;
        this.output = output;
    }

    public List<IngredientStack.Item> getInputs() {
        return inputs;
    }

    public IngredientStack.Fluid getFluid() {
        return fluid;
    }

    /** Each counted input must be found among the given stacks (the fluid is checked by the machine). */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        for (IngredientStack.Item need : inputs) {
            if (need.isEmpty()) continue;
            int found = 0;
            for (int i = 0; i < in.size(); i++) if (need.getIngredient().test(in.getItem(i))) found += in.getItem(i).getCount();
            if (found < need.getAmount()) return false;
        }
        return true;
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
        // This stub returns null, unlike ExtendedAE, which loads crystal assembler recipes from
        // data packs through a registered serializer.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
