// Stand-in for Minecraft's FoodProperties: the food component of an edible item.
package net.minecraft.world.food;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/**
 * Has no can_always_eat, eat_seconds or effects fields, which Minecraft's food component has.
 */
public record FoodProperties(int nutrition, float saturation, Optional<ItemStack> usingConvertsTo) {
    /** {nutrition, saturation, using_converts_to}. */
    public static final Codec<FoodProperties> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("nutrition").forGetter(FoodProperties::nutrition),
            Codec.FLOAT.fieldOf("saturation").forGetter(FoodProperties::saturation),
            ItemStack.CODEC.optionalFieldOf("using_converts_to").forGetter(FoodProperties::usingConvertsTo))
            .apply(i, FoodProperties::new));
}
