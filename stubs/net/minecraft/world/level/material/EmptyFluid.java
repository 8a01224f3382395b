// Stand-in for Minecraft's EmptyFluid: the absence of fluid.
package net.minecraft.world.level.material;

public class EmptyFluid extends Fluid {
    EmptyFluid() { registerDefaultState(new FluidState(this, false)); }

    @Override
    public boolean isSource(FluidState state) { return false; }
}
