// Stand-in for NeoForge's DataComponentFluidIngredient: matches given fluids whose components fit a patch.
package net.neoforged.neoforge.fluids.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public final class DataComponentFluidIngredient extends FluidIngredient {
    static final String TYPE = "neoforge:components";

    /**
     * "fluids" is read only as a list of fluid ids here, whereas NeoForge reads it as a holder set
     * that also takes a single id or a fluid tag.
     */
    static final MapCodec<DataComponentFluidIngredient> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    BuiltInRegistries.FLUID.byNameCodec().listOf().fieldOf("fluids").forGetter((DataComponentFluidIngredient d) -> d.fluids),
                    DataComponentPatch.CODEC.fieldOf("components").forGetter((DataComponentFluidIngredient d) -> d.components),
                    Codec.BOOL.optionalFieldOf("strict", false).forGetter((DataComponentFluidIngredient d) -> d.strict))
            .apply(i, DataComponentFluidIngredient::new));

    private final List<Fluid> fluids;
    private final DataComponentPatch components;
    private final boolean strict;

    private DataComponentFluidIngredient(List<Fluid> fluids, DataComponentPatch components, boolean strict) {
        this.fluids = List.copyOf(fluids);
        this.components = components;
        this.strict = strict;
    }

    /** Strict: the stack's fluid with exactly its components; otherwise those components must be among the stack's. */
    public static FluidIngredient of(boolean strict, FluidStack stack) {
        return new DataComponentFluidIngredient(List.of(stack.getFluid()), stack.getComponentsPatch(), strict);
    }

    @Override
    public boolean test(FluidStack stack) {
        if (stack == null || stack.isEmpty() || !fluids.contains(stack.getFluid())) return false;
        if (strict) return stack.getComponentsPatch().equals(components);
        DataComponentMap wanted = PatchedDataComponentMap.fromPatch(DataComponentMap.EMPTY, components);
        DataComponentMap actual = PatchedDataComponentMap.fromPatch(DataComponentMap.EMPTY, stack.getComponentsPatch());
        for (DataComponentType<?> type : wanted.keySet()) {
            if (!Objects.equals(wanted.get(type), actual.get(type))) return false;
        }
        return true;
    }

    @Override
    public FluidStack[] getStacks() {
        return fluids.stream().map(fluid -> new FluidStack(fluid, 1000, components)).toArray(FluidStack[]::new);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentFluidIngredient o && fluids.equals(o.fluids) && components.equals(o.components) && strict == o.strict;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fluids, components, strict);
    }

    @Override
    public String toString() {
        return "DataComponentFluidIngredient" + fluids + components + (strict ? " strict" : "");
    }
}
