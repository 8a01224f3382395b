// Stand-in for Mekanism's ItemStackToItemStackRecipe: one item input, one item output (crushing, enriching...).
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class ItemStackToItemStackRecipe extends MekanismRecipe<RecipeInput> {
    private final ItemStackIngredient input;
    private final ItemStack output;

    public ItemStackToItemStackRecipe(RecipeType<?> type, ItemStackIngredient input, ItemStack output) {
        super(type);
        this.input = input;
        this.output = output.copy();
    }

    public ItemStackIngredient getInput() {
        return input;
    }

    public ItemStack getOutput(ItemStack in) {
        return output.copy();
    }

    @Override
    public boolean matches(RecipeInput in, Level level) {
        return in.size() > 0 && input.test(in.getItem(0));
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    /** The outputs the recipe can give (JEI display). */
    public List<ItemStack> getOutputDefinition() {
        return List.of(output.copy());
    }

    @Override
    public boolean isIncomplete() {
        return input.hasNoMatchingInstances();
    }
}
