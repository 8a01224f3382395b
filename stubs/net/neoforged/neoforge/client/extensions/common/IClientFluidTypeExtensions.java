// Stand-in for NeoForge's IClientFluidTypeExtensions: a fluid's still texture and tint (known for water and lava).
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};

    /**
     * In this stub, only water and lava get their own extensions; every other fluid gets DEFAULT,
     * whose still texture is null. NeoForge looks up the extensions registered for the fluid's
     * FluidType instead.
     */
    static IClientFluidTypeExtensions of(Fluid fluid) {
        if (fluid == Fluids.WATER || fluid == Fluids.FLOWING_WATER) return Vanilla.WATER;
        if (fluid == Fluids.LAVA || fluid == Fluids.FLOWING_LAVA) return Vanilla.LAVA;
        return DEFAULT;
    }

    default ResourceLocation getStillTexture() { return null; }

    default ResourceLocation getStillTexture(FluidStack stack) { return getStillTexture(); }

    default int getTintColor() { return 0xFFFFFFFF; }

    default int getTintColor(FluidStack stack) { return getTintColor(); }

    final class Vanilla {
        private static final IClientFluidTypeExtensions WATER = new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() { return ResourceLocation.withDefaultNamespace("block/water_still"); }

            @Override
            public int getTintColor() { return 0xFF3F76E4; }
        };
        private static final IClientFluidTypeExtensions LAVA = new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() { return ResourceLocation.withDefaultNamespace("block/lava_still"); }
        };

        private Vanilla() {
        }
    }
}
