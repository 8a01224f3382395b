// Stand-in for net.neoforged.neoforge.fluids.capability.IFluidHandler (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.fluids.capability;

public class IFluidHandler {
    public static class FluidAction {
    }
}
