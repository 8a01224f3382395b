// Stand-in for ZeroCore's FluidStackRecipeIngredient: a fluid ingredient (by fluid kind) with the amount needed.
package it.zerono.mods.zerocore.lib.recipe.ingredient;

import java.util.List;

import net.neoforged.neoforge.fluids.FluidStack;

public class FluidStackRecipeIngredient implements IRecipeIngredient<FluidStack> {
    private final FluidStack fluid;

    /** fluid gives the kind and the amount needed. */
    public FluidStackRecipeIngredient(FluidStack fluid) {
        this.fluid = fluid.copy();
    }

    @Override
    public List<FluidStack> getMatchingElements() {
        return fluid.isEmpty() ? List.of() : List.of(fluid.copy());
    }

    @Override
    public long getAmount(FluidStack stack) {
        return testIgnoreAmount(stack) ? fluid.getAmount() : 0;
    }

    @Override
    public boolean testIgnoreAmount(FluidStack stack) {
        return !stack.isEmpty() && FluidStack.isSameFluidSameComponents(fluid, stack);
    }
}
