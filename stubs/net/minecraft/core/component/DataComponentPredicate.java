// Stand-in for Minecraft's DataComponentPredicate: components a stack must carry with exactly these values.
package net.minecraft.core.component;

import java.util.Objects;

public final class DataComponentPredicate {
    public static final DataComponentPredicate EMPTY = new DataComponentPredicate(DataComponentMap.EMPTY);

    private final DataComponentMap expected;

    private DataComponentPredicate(DataComponentMap expected) {
        this.expected = expected;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean test(DataComponentMap components) {
        for (DataComponentType<?> type : expected.keySet()) {
            if (!Objects.equals(expected.get(type), components.get(type))) return false;
        }
        return true;
    }

    /** The expected components as a patch, to build a stack that matches. */
    public DataComponentPatch asPatch() {
        java.util.Map<DataComponentType<?>, java.util.Optional<?>> changes = new java.util.LinkedHashMap<>();
        for (DataComponentType<?> type : expected.keySet()) changes.put(type, java.util.Optional.of(expected.get(type)));
        return changes.isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(changes);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPredicate predicate && expected.equals(predicate.expected);
    }

    @Override
    public int hashCode() {
        return expected.hashCode();
    }

    public static final class Builder {
        private final DataComponentMap.Builder map = DataComponentMap.builder();

        public <T> Builder expect(DataComponentType<? super T> type, T value) {
            setUnchecked(type, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        private <T> void setUnchecked(DataComponentType<?> type, Object value) {
            map.set((DataComponentType<T>) type, (T) value);
        }

        public DataComponentPredicate build() {
            return new DataComponentPredicate(map.build());
        }
    }
}
