// Stand-in for Minecraft's Instrument: the sound a goat horn plays, kept in the instrument registry.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's Instrument also holds the sound event it plays; this record keeps only the use
 * duration and range.
 */
public record Instrument(int useDuration, float range) {
    /** An instrument holder written as its registry id. */
    public static final Codec<Holder<Instrument>> CODEC = ResourceLocation.CODEC.comapFlatMap(
            id -> {
                Instruments.bootstrap();
                return BuiltInRegistries.INSTRUMENT.getHolder(ResourceKey.create(Registries.INSTRUMENT, id))
                        .<DataResult<Holder<Instrument>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown instrument " + id));
            },
            holder -> holder.unwrapKey().orElseThrow().location());
}
