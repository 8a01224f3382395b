// Stand-in for Minecraft's ByteBufCodecs: stream codecs for plain values, lists, optionals and registry entries.
package net.minecraft.network.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(FriendlyByteBuf::writeInt, FriendlyByteBuf::readInt);
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);

    private ByteBufCodecs() {}

    public static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    /** A count (at most max) then the elements. */
    public static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return codec -> collection(ArrayList::new, codec, max);
    }

    public static <B extends FriendlyByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> element) {
        return collection(factory, element, Integer.MAX_VALUE);
    }

    public static <B extends FriendlyByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> element, int max) {
        return StreamCodec.of((buffer, values) -> {
            // Minecraft reports an oversized count with EncoderException or DecoderException; this
            // stub throws IllegalArgumentException on both sides.
            if (values.size() > max) throw new IllegalArgumentException(values.size() + " elements exceed the limit of " + max);
            buffer.writeVarInt(values.size());
            for (V value : values) element.encode(buffer, value);
        }, buffer -> {
            int size = buffer.readVarInt();
            if (size > max) throw new IllegalArgumentException(size + " elements exceed the limit of " + max);
            C values = factory.apply(size);
            for (int i = 0; i < size; i++) values.add(element.decode(buffer));
            return values;
        });
    }

    public static <B extends FriendlyByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buffer, value) -> {
            buffer.writeBoolean(value.isPresent());
            value.ifPresent(present -> codec.encode(buffer, present));
        }, buffer -> buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty());
    }

    /** An entry of the buffer's registry, written as its id. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of((buffer, value) -> {
            ResourceLocation id = buffer.registryAccess().<T>registryOrThrow(key).getKey(value);
            if (id == null) throw new IllegalArgumentException("Unregistered value " + value + " in " + key.location());
            // The entry is written as its ResourceLocation here, while Minecraft writes the
            // registry's numeric network id as a VarInt.
            buffer.writeResourceLocation(id);
        }, buffer -> {
            ResourceLocation id = buffer.readResourceLocation();
            return buffer.registryAccess().<T>registryOrThrow(key).getOptional(id)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown id " + id + " in " + key.location()));
        });
    }

    /** The value's JSON (through JsonOps) as a string. */
    public static <T> StreamCodec<FriendlyByteBuf, T> fromCodec(Codec<T> codec) {
        // This stub sends the codec's output as JSON text in a UTF string; Minecraft encodes it as
        // NBT through NbtOps and writes the tag.
        return StreamCodec.of((buffer, value) -> writeJson(buffer, codec, JsonOps.INSTANCE, value),
                buffer -> readJson(buffer, codec, JsonOps.INSTANCE));
    }

    /** The value's JSON (through registry-aware JsonOps) as a string. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        // This takes the same JSON path, with RegistryOps over JsonOps, instead of Minecraft's
        // registry-aware NbtOps.
        return StreamCodec.of(
                (buffer, value) -> writeJson(buffer, codec, buffer.registryAccess().createSerializationContext(JsonOps.INSTANCE), value),
                buffer -> readJson(buffer, codec, buffer.registryAccess().createSerializationContext(JsonOps.INSTANCE)));
    }

    private static <T> void writeJson(FriendlyByteBuf buffer, Codec<T> codec, DynamicOps<JsonElement> ops, T value) {
        JsonElement json = codec.encodeStart(ops, value).getOrThrow();
        buffer.writeUtf(json.toString());
    }

    private static <T> T readJson(FriendlyByteBuf buffer, Codec<T> codec, DynamicOps<JsonElement> ops) {
        return codec.parse(ops, JsonParser.parseString(buffer.readUtf())).getOrThrow();
    }
}
