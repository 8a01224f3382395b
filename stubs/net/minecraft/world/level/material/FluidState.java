// Stand-in for Minecraft's FluidState: the fluid in a block position (a source or flowing).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/**
 * Holds only a source flag, without Minecraft's level and falling properties.
 */
public final class FluidState {
    private final Fluid type;
    private final boolean source;

    FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public Fluid getType() { return type; }

    public boolean isSource() { return source; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean is(Fluid fluid) { return type == fluid; }

    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }

    @Override
    public String toString() { return "FluidState{" + type + (source ? ", source" : "") + "}"; }
}
