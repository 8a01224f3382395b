// Stand-in for NeoForge's SizedFluidIngredient: a fluid ingredient together with the amount it asks for.
package net.neoforged.neoforge.fluids.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;

import net.neoforged.neoforge.fluids.FluidStack;

/**
 * FLAT_CODEC accepts any int amount and omits 1000 on write; NeoForge's takes positive amounts
 * only and always writes it.
 */
public record SizedFluidIngredient(FluidIngredient ingredient, int amount) {
    /** The ingredient's fields and "amount" (a bucket when left out) in one object. */
    public static final Codec<SizedFluidIngredient> FLAT_CODEC = RecordCodecBuilder.create(i -> i.group(
                    FluidIngredient.MAP_CODEC.forGetter(SizedFluidIngredient::ingredient),
                    Codec.INT.optionalFieldOf("amount", 1000).forGetter(SizedFluidIngredient::amount))
            .apply(i, SizedFluidIngredient::new));

    /** The example stacks of the ingredient, each with this amount. */
    public FluidStack[] getFluids() {
        return Arrays.stream(ingredient.getStacks()).map(stack -> stack.copyWithAmount(amount)).toArray(FluidStack[]::new);
    }

    /** The ingredient fits and there is at least the amount. */
    public boolean test(FluidStack stack) {
        return ingredient.test(stack) && stack.getAmount() >= amount;
    }
}
