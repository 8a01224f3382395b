// Stand-in for Minecraft's FlowingFluid: a fluid with a source form and a flowing form.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    private final boolean source;
    private FlowingFluid other;

    FlowingFluid(boolean source) {
        this.source = source;
        registerDefaultState(new FluidState(this, source));
    }

    /** Links a source fluid with its flowing form. */
    static void pair(FlowingFluid sourceFluid, FlowingFluid flowingFluid) {
        sourceFluid.other = flowingFluid;
        flowingFluid.other = sourceFluid;
    }

    public Fluid getSource() { return source ? this : other; }

    /**
     * The falling argument is ignored in this stub; Minecraft sets the FALLING property of the
     * returned source state to it.
     */
    public FluidState getSource(boolean falling) { return getSource().defaultFluidState(); }

    @Override
    public boolean isSource(FluidState state) { return source; }

    @Override
    public boolean isSame(Fluid fluid) { return fluid == this || fluid == other; }
}
