// Stand-in for NeoForge's FluidIngredient: a test on fluid stacks (ignoring amount) with example stacks.
package net.neoforged.neoforge.fluids.crafting;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.function.Predicate;

import net.neoforged.neoforge.fluids.FluidStack;

public abstract class FluidIngredient implements Predicate<FluidStack> {
    /** Written with a "type" field naming the kind of ingredient, plus that kind's own fields. */
    public static final MapCodec<FluidIngredient> MAP_CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<FluidIngredient> decode(DynamicOps<T> ops, Map<String, T> input) {
            T type = input.get("type");
            String name = type == null ? null : ops.getStringValue(type).result().orElse(null);
            // Only the neoforge:components kind is read or written here, and any other or missing
            // type is an error; NeoForge also handles other kinds, such as plain fluid and tag
            // ingredients.
            if (!DataComponentFluidIngredient.TYPE.equals(name)) return DataResult.error(() -> "Unknown fluid ingredient type " + name);
            return DataComponentFluidIngredient.MAP_CODEC.decode(ops, input).map(value -> (FluidIngredient) value);
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(FluidIngredient input, DynamicOps<T> ops, Map<String, T> into) {
            if (!(input instanceof DataComponentFluidIngredient components))
                return DataResult.error(() -> "Cannot encode fluid ingredient " + input);
            into.put("type", ops.createString(DataComponentFluidIngredient.TYPE));
            return DataComponentFluidIngredient.MAP_CODEC.encode(components, ops, into);
        }
    };

    /** Whether the stack's fluid (and components) fit; the amount is not looked at. */
    @Override
    public abstract boolean test(FluidStack stack);

    /** Example stacks of the fluids that fit, one bucket each. */
    public abstract FluidStack[] getStacks();
}
