// Stand-in for Minecraft's Holder: a registry entry (Reference, with key and tags) or a bare value (direct).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Optional;

public interface Holder<T> {
    T value();

    default boolean isBound() { return true; }

    /** For a holder with a key, whether the value is in the tag bound in the built-in registry of that key. */
    @SuppressWarnings("unchecked")
    default boolean is(TagKey<T> tag) {
        return unwrapKey().map(key -> (Registry<T>) BuiltInRegistries.REGISTRY.get(key.registry()))
                .map(registry -> registry.isInTag(tag, value())).orElse(false);
    }

    default boolean is(ResourceLocation id) { return unwrapKey().map(key -> key.location().equals(id)).orElse(false); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public String toString() { return "Direct{" + value + "}"; }
    }

    /** An entry of a registry; its tags are the ones bound in that registry. */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private final T value;

        Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() { return value; }

        @Override
        public boolean is(TagKey<T> tag) { return owner.isInTag(tag, value); }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
