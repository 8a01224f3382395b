// Stand-in for Industrial Foregoing Extra's ShapelessRecipe: ingredients in any order crafted with a fluid.
package net.yxiao233.industrialforegoingextra.common.recipes;

import java.util.List;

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

public class ShapelessRecipe implements Recipe<RecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("industrialforegoingextra", "shapeless");
    public static final RecipeType<ShapelessRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<ShapelessRecipe>simple(ID));

    /** One ingredient per grid cell (placeholders for blank cells) or, shapeless, per input. */
    public final List<Ingredient> inputs;
    public final FluidStack inputFluid;
    public final ItemStack output;

    public ShapelessRecipe(List<Ingredient> inputs, FluidStack inputFluid, ItemStack output) {
        this.inputs = List.copyOf(inputs);
        this.inputFluid = inputFluid;
        this.output = output;
    }

    /** Every non-empty stack must take a distinct ingredient, and every ingredient must be taken. */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        java.util.List<Ingredient> open = new java.util.ArrayList<>(inputs);
        for (int i = 0; i < in.size(); i++) {
            ItemStack stack = in.getItem(i);
            if (stack.isEmpty()) continue;
            int at = -1;
            for (int j = 0; j < open.size() && at < 0; j++) if (open.get(j).test(stack)) at = j;
            if (at < 0) return false;
            open.remove(at);
        }
        return open.isEmpty();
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
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
