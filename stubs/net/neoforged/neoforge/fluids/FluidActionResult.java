// Stand-in for net.neoforged.neoforge.fluids.FluidActionResult (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.fluids;

public class FluidActionResult {
}
