// Stand-in for Mekanism's BasicItemStackToFluidOptionalItemRecipe: fixed fluid and optional item outputs.
package mekanism.api.recipes.basic;

import mekanism.api.recipes.ItemStackToFluidOptionalItemRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.FluidStack;

public class BasicItemStackToFluidOptionalItemRecipe extends ItemStackToFluidOptionalItemRecipe {
    private final FluidStack fluidOutput;
    private final ItemStack itemOutput;

    public BasicItemStackToFluidOptionalItemRecipe(RecipeType<?> type, ItemStackIngredient input,
            FluidStack fluidOutput, ItemStack itemOutput) {
        super(type, input);
        this.fluidOutput = fluidOutput.copy();
        this.itemOutput = itemOutput.copy();
    }

    @Override
    public FluidOptionalItemOutput getOutput(ItemStack in) {
        return new FluidOptionalItemOutput(fluidOutput.copy(), itemOutput.copy());
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return itemOutput;
    }
}
