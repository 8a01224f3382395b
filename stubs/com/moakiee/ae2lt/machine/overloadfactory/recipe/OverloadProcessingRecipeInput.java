// Stand-in for AE2 Lightning Tech's OverloadProcessingRecipeInput: the non-empty input stacks with their slots, and the tank fluid.
package com.moakiee.ae2lt.machine.overloadfactory.recipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.neoforged.neoforge.fluids.FluidStack;

public record OverloadProcessingRecipeInput(List<SlotStack> stacks, FluidStack fluid) implements RecipeInput {
    public record SlotStack(int slot, ItemStack stack) {
    }

    public OverloadProcessingRecipeInput {
        stacks = List.copyOf(stacks);
    }

    @Override
    public ItemStack getItem(int index) {
        return stacks.get(index).stack();
    }

    @Override
    public int size() {
        return stacks.size();
    }
}
