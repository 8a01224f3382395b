// Stand-in for Mekanism's FluidToFluidRecipe: one fluid turned into another (evaporating).
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.recipes.ingredients.FluidStackIngredient;

import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Returns copies of one fixed fluid whatever input is passed; incomplete when its ingredient
 * matches nothing.
 */
public class FluidToFluidRecipe extends MekanismRecipe<RecipeInput> {
    private final FluidStackIngredient input;
    private final FluidStack output;

    public FluidToFluidRecipe(RecipeType<?> type, FluidStackIngredient input, FluidStack output) {
        super(type);
        this.input = input;
        this.output = output.copy();
    }

    public FluidStackIngredient getInput() {
        return input;
    }

    public FluidStack getOutput(FluidStack in) {
        return output.copy();
    }

    /** The outputs the recipe can give (JEI display). */
    public List<FluidStack> getOutputDefinition() {
        return List.of(output.copy());
    }

    @Override
    public boolean isIncomplete() {
        return input.hasNoMatchingInstances();
    }
}
