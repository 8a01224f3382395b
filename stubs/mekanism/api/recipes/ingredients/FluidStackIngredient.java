// Stand-in for Mekanism's FluidStackIngredient: a fluid (by type) and the amount a recipe needs.
package mekanism.api.recipes.ingredients;

import java.util.List;

import net.neoforged.neoforge.fluids.FluidStack;

public final class FluidStackIngredient {
    private final FluidStack fluid;

    private FluidStackIngredient(FluidStack fluid) {
        this.fluid = fluid;
    }

    /** Matches the stack's fluid and components; its amount is the amount needed. */
    public static FluidStackIngredient of(FluidStack fluid) {
        return new FluidStackIngredient(fluid.copy());
    }

    public boolean testType(FluidStack stack) {
        return !stack.isEmpty() && FluidStack.isSameFluidSameComponents(fluid, stack);
    }

    public long getNeededAmount(FluidStack stack) {
        return testType(stack) ? fluid.getAmount() : 0L;
    }

    /** The stacks the ingredient stands for (JEI display). */
    public List<FluidStack> getRepresentations() {
        return fluid.isEmpty() ? List.of() : List.of(fluid.copy());
    }

    public boolean hasNoMatchingInstances() {
        return fluid.isEmpty();
    }
}
