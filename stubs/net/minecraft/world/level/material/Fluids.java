// Stand-in for Minecraft's Fluids: the vanilla fluids, registered under minecraft:<name>.
package net.minecraft.world.level.material;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    private static final Map<String, Fluid> VANILLA = new LinkedHashMap<>();

    public static final Fluid EMPTY = add("empty", new EmptyFluid());
    public static final FlowingFluid FLOWING_WATER = add("flowing_water", new FlowingFluid(false));
    public static final FlowingFluid WATER = add("water", new FlowingFluid(true));
    public static final FlowingFluid FLOWING_LAVA = add("flowing_lava", new FlowingFluid(false));
    public static final FlowingFluid LAVA = add("lava", new FlowingFluid(true));

    static {
        FlowingFluid.pair(WATER, FLOWING_WATER);
        FlowingFluid.pair(LAVA, FLOWING_LAVA);
        // Registered after every constant exists, so registry bootstrapping sees them all.
        VANILLA.forEach((name, fluid) -> Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid));
    }

    private Fluids() {}

    /**
     * This only records the name, and registration waits for the static block, while Minecraft
     * registers each fluid as its constant is made.
     */
    private static <F extends Fluid> F add(String name, F fluid) {
        VANILLA.put(name, fluid);
        return fluid;
    }
}
