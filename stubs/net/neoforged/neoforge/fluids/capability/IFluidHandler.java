// Stand-in for NeoForge's IFluidHandler: tanks seen by automation, filled and drained with FluidStacks.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
    enum FluidAction {
        EXECUTE,
        SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }

        public boolean simulate() {
            return this == SIMULATE;
        }
    }

    int getTanks();

    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** Fills in the resource and returns the amount that was (or, simulated, would be) accepted. */
    int fill(FluidStack resource, FluidAction action);

    /** Drains fluid matching the resource (fluid and components), up to its amount. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Drains up to maxDrain of whatever fluid is there. */
    FluidStack drain(int maxDrain, FluidAction action);
}
