// Stand-in for AE2's AEKey: an amount-less resource identity (item, fluid, ...) stored in ME networks.
package appeng.api.stacks;

import appeng.api.config.FuzzyMode;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public abstract class AEKey {
    /** Field naming the key type in the generic encoded form. */
    public static final String TYPE_FIELD = "#c";

    /** Encodes any key as the fields of its type's codec plus the type id under "#c". */
    public static final Codec<AEKey> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, AEKey input) {
            Codec<AEKey> codec = (Codec<AEKey>) input.getType().codec();
            return codec.encodeStart(ops, input).flatMap(encoded -> ops.getMap(encoded).map(fields -> {
                Map<String, T> out = new LinkedHashMap<>();
                out.put(TYPE_FIELD, ops.createString(input.getType().getId().toString()));
                out.putAll(fields);
                return ops.createMap(out);
            }));
        }

        @Override
        public <T> DataResult<AEKey> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> {
                T typeId = fields.get(TYPE_FIELD);
                if (typeId == null) return DataResult.error(() -> "Missing key type " + TYPE_FIELD);
                return ops.getStringValue(typeId).flatMap(id -> {
                    AEKeyType type = AEKeyType.fromId(ResourceLocation.parse(id));
                    if (type == null) return DataResult.error(() -> "Unknown key type " + id);
                    Map<String, T> rest = new LinkedHashMap<>(fields);
                    rest.remove(TYPE_FIELD);
                    return type.codec().parse(ops, ops.createMap(rest)).map(key -> (AEKey) key);
                });
            });
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, AEKey> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    public abstract AEKeyType getType();

    /** The underlying object of the key: the Item for items, the Fluid for fluids. */
    public abstract Object getPrimaryKey();

    public abstract ResourceLocation getId();

    public abstract Component getDisplayName();

    public long getAmountPerUnit() {
        return getType().getAmountPerUnit();
    }

    /** Same primary key (the components are ignored). */
    public boolean fuzzyEquals(AEKey other, FuzzyMode mode) {
        // The mode is not used here. AE2 also compares item damage under the fuzzy mode, either
        // IGNORE_ALL or one of the percent bands, so this stub matches any two damage levels of
        // the same item, which AE2 need not.
        return other != null && getPrimaryKey().equals(other.getPrimaryKey());
    }

    public boolean matches(GenericStack stack) {
        return stack != null && equals(stack.what());
    }

    /** The key's own fields, without the type marker. */
    @SuppressWarnings("unchecked")
    public CompoundTag toTag(HolderLookup.Provider registries) {
        Codec<AEKey> codec = (Codec<AEKey>) getType().codec();
        Tag tag = codec.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
        return (CompoundTag) tag;
    }

    /** The key with its type marker, readable by {@link #fromTagGeneric}. */
    public CompoundTag toTagGeneric(HolderLookup.Provider registries) {
        return (CompoundTag) CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    /** Null when the tag does not hold a key of a known type. */
    public static AEKey fromTagGeneric(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return null;
        try {
            return CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), (Tag) tag).result().orElse(null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();

    @Override
    public String toString() {
        return getType().getId() + "/" + getId();
    }
}
