// Stand-in for ZeroCore's FluidStackRecipeResult: a fluid output.
package it.zerono.mods.zerocore.lib.recipe.result;

import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Copies the fluid when built and when read.
 */
public class FluidStackRecipeResult implements IRecipeResult<FluidStack> {
    private final FluidStack result;

    public FluidStackRecipeResult(FluidStack result) {
        this.result = result.copy();
    }

    @Override
    public FluidStack getResult() {
        return result.copy();
    }

    @Override
    public long getAmount() {
        return result.getAmount();
    }
}
