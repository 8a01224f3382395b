// Stand-in for Minecraft's DataComponentPatch: components added to or removed from an item's defaults.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    /** A map from component id to value; a removed default is written as "!id": {}. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch input) {
            Map<String, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : input.changes.entrySet()) {
                DataComponentType<?> type = entry.getKey();
                if (type.isTransient()) continue;
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null) return DataResult.error(() -> "Unregistered component " + type);
                if (entry.getValue().isEmpty()) {
                    out.put("!" + id, ops.createMap(Map.of()));
                    continue;
                }
                DataResult<T> value = encode(ops, type, entry.getValue().get());
                if (value.isError()) return value;
                out.put(id.toString(), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<DataComponentPatch> parse(DynamicOps<T> ops, T input) {
            DataComponents.bootstrap();
            return ops.getMap(input).flatMap(map -> {
                Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();
                for (Map.Entry<String, T> entry : map.entrySet()) {
                    boolean removed = entry.getKey().startsWith("!");
                    String name = removed ? entry.getKey().substring(1) : entry.getKey();
                    ResourceLocation id = ResourceLocation.tryParse(name);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                    if (type == null || type.isTransient()) return DataResult.error(() -> "No persistent component " + name);
                    if (removed) {
                        changes.put(type, Optional.empty());
                        continue;
                    }
                    DataResult<?> value = type.codecOrThrow().parse(ops, entry.getValue());
                    if (value.isError()) return DataResult.error(() -> name + ": " + value.message().orElse(""));
                    changes.put(type, Optional.of(value.getOrThrow()));
                }
                return DataResult.success(new DataComponentPatch(changes));
            });
        }
    };

    final Map<DataComponentType<?>, Optional<?>> changes;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = Collections.unmodifiableMap(new LinkedHashMap<>(changes));
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encode(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codecOrThrow().encodeStart(ops, (V) value);
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch patch && changes.equals(patch.changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }

    /**
     * Gives the map's own text, so values show as Optional[...] and removals as Optional.empty;
     * Minecraft's builds its own form, with type=>value for set entries and !type for removed
     * ones.
     */
    @Override
    public String toString() {
        return changes.toString();
    }
}
