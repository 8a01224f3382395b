// Stand-in for net.neoforged.neoforge.fluids.FluidStack (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.fluids;

public class FluidStack {
}
