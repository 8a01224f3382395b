// Stand-in for Minecraft's DataComponentMap: a read-only set of data components by type.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public interface DataComponentMap {
    DataComponentMap EMPTY = new Builder().build();

    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    default boolean isEmpty() {
        return keySet().isEmpty();
    }

    static Builder builder() {
        return new Builder();
    }

    /** The components as a plain map, used for equality between maps of any kind. */
    static Map<DataComponentType<?>, Object> contents(DataComponentMap map) {
        Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
        for (DataComponentType<?> type : map.keySet()) out.put(type, map.get(type));
        return out;
    }

    final class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) values.remove(type);
            else values.put(type, value);
            return this;
        }

        public DataComponentMap build() {
            return new Fixed(Collections.unmodifiableMap(new LinkedHashMap<>(values)));
        }

        private record Fixed(Map<DataComponentType<?>, Object> values) implements DataComponentMap {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(DataComponentType<? extends T> type) {
                return (T) values.get(type);
            }

            @Override
            public Set<DataComponentType<?>> keySet() {
                return values.keySet();
            }

            @Override
            public boolean equals(Object other) {
                // This map equals any DataComponentMap with the same contents. Minecraft's built
                // map is a record, so it equals only another built map with an equal backing map.
                return other instanceof DataComponentMap map && values.equals(DataComponentMap.contents(map));
            }

            @Override
            public int hashCode() {
                return values.hashCode();
            }

            @Override
            public String toString() {
                return values.toString();
            }
        }
    }
}
