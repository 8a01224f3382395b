// Stand-in for AE2 Lightning Tech's LightningSimulationRecipeInput: the three input stacks of the chamber.
package com.moakiee.ae2lt.machine.lightningchamber.recipe;

import com.moakiee.ae2lt.machine.lightningchamber.LightningSimulationChamberInventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

public record LightningSimulationRecipeInput(List<ItemStack> inputs) implements RecipeInput {
    public static LightningSimulationRecipeInput fromInventory(LightningSimulationChamberInventory inventory) {
        List<ItemStack> inputs = new ArrayList<>();
        for (int i = 0; i < LightningSimulationChamberInventory.INPUTS; i++) inputs.add(inventory.getStackInSlot(i));
        return new LightningSimulationRecipeInput(inputs);
    }

    @Override
    public ItemStack getItem(int index) {
        return inputs.get(index);
    }

    @Override
    public int size() {
        return inputs.size();
    }
}
