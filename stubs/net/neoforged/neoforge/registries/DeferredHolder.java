// Stand-in for NeoForge's DeferredHolder: a registry entry known by id before it is registered, bound once it is.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    /** Called by DeferredRegister when the entry is put into its registry. */
    void bind(T value) {
        this.value = value;
    }

    /** Entries registered some other way are found in their registry (through BuiltInRegistries.REGISTRY). */
    @SuppressWarnings("unchecked")
    private T lookup() {
        if (value == null) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.registry());
            // containsKey first: a defaulted registry answers unknown ids with its default value.
            if (registry != null && registry.containsKey(key.location())) value = (T) registry.get(key.location());
        }
        return value;
    }

    @Override
    public T get() {
        T found = lookup();
        if (found == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return found;
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public boolean isBound() {
        return lookup() != null;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof DeferredHolder<?, ?> holder && key.equals(holder.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
