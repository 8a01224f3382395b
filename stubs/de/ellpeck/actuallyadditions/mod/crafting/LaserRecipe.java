// Stand-in for Actually Additions' LaserRecipe: the atomic reconstructor turns one item into another for energy.
package de.ellpeck.actuallyadditions.mod.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

public class LaserRecipe implements Recipe<SingleRecipeInput> {
    private final ItemStack result;
    private final Ingredient input;
    private final int energy;

    public LaserRecipe(ItemStack result, Ingredient input, int energy) {
        this.result = result.copy();
        this.input = input;
        this.energy = energy;
    }

    public Ingredient getInput() {
        return input;
    }

    public int getEnergy() {
        return energy;
    }

    public boolean matches(ItemStack stack) {
        return input.test(stack);
    }

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return matches(in.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput in, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return false;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    /** Built in code here, not read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        // Null in this stub, whereas Actually Additions reads laser recipes from data packs
        // through a serializer.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return ActuallyRecipes.Types.LASER.get();
    }
}
