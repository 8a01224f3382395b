// Stand-in for Minecraft's Fluid: a registered fluid type with its default state.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public abstract class Fluid {
    private FluidState defaultFluidState;

    protected Fluid() {}

    protected final void registerDefaultState(FluidState state) { defaultFluidState = state; }

    public final FluidState defaultFluidState() { return defaultFluidState; }

    public abstract boolean isSource(FluidState state);

    public boolean isSame(Fluid other) { return other == this; }

    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }

    /**
     * The holder is looked up by key on each call, so an unregistered fluid throws; Minecraft's
     * fluid keeps its holder from creation.
     */
    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.getHolderOrThrow(ResourceKey.create(Registries.FLUID, BuiltInRegistries.FLUID.getKey(this)));
    }

    @Override
    public String toString() { return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}"; }
}
