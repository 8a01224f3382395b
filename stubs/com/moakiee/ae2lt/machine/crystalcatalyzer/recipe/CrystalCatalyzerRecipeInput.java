// Stand-in for AE2 Lightning Tech's CrystalCatalyzerRecipeInput: the catalyst stack and the fluid in the tank.
package com.moakiee.ae2lt.machine.crystalcatalyzer.recipe;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.neoforged.neoforge.fluids.FluidStack;

public record CrystalCatalyzerRecipeInput(ItemStack catalyst, FluidStack fluid) implements RecipeInput {
    @Override
    public ItemStack getItem(int index) {
        return index == 0 ? catalyst : ItemStack.EMPTY;
    }

    @Override
    public int size() {
        return 1;
    }
}
