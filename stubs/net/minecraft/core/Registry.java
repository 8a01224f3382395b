// Stand-in for Minecraft's Registry: ids, numeric ids, holders and bound tags of the values of one kind.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();
    private Runnable bootstrap;

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Runs once, on the first read, so the values registered at a class's init are present. */
    public Registry<T> withBootstrap(Runnable bootstrap) {
        this.bootstrap = bootstrap;
        return this;
    }

    protected void bootstrap() {
        Runnable pending = bootstrap;
        if (pending != null) {
            bootstrap = null;
            pending.run();
        }
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    /**
     * This stub never freezes, so values can be added at any time; Minecraft's built-in registries
     * refuse new entries once frozen.
     */
    private Holder.Reference<T> add(ResourceLocation id, T value) {
        if (byLocation.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value " + value + " already registered in " + key.location());
        Holder.Reference<T> holder = new Holder.Reference<>(this, ResourceKey.create(key, id), value);
        byLocation.put(id, holder);
        byValue.put(value, holder);
        ids.put(value, byId.size());
        byId.add(holder);
        return holder;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** An old id that get/getOptional/containsKey resolve to a current one. */
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.put(from, to);
    }

    /** The id itself when registered, else the id it is an alias of. */
    private ResourceLocation resolve(ResourceLocation id) {
        return byLocation.containsKey(id) ? id : aliases.getOrDefault(id, id);
    }

    public T get(ResourceLocation id) {
        bootstrap();
        Holder.Reference<T> holder = id == null ? null : byLocation.get(resolve(id));
        return holder == null ? null : holder.value();
    }

    public T get(ResourceKey<T> id) { return id == null ? null : get(id.location()); }

    public Optional<T> getOptional(ResourceLocation id) {
        bootstrap();
        return Optional.ofNullable(id == null ? null : byLocation.get(resolve(id))).map(Holder.Reference::value);
    }

    public Optional<T> getOptional(ResourceKey<T> id) { return getOptional(id.location()); }

    public ResourceLocation getKey(T value) {
        bootstrap();
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    public int getId(T value) {
        bootstrap();
        return ids.getOrDefault(value, -1);
    }

    public T byId(int id) {
        bootstrap();
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    public boolean containsKey(ResourceLocation id) {
        bootstrap();
        return byLocation.containsKey(resolve(id));
    }

    public boolean containsKey(ResourceKey<T> id) { return containsKey(id.location()); }

    public Set<ResourceLocation> keySet() {
        bootstrap();
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        bootstrap();
        Map<ResourceKey<T>, T> entries = new LinkedHashMap<>();
        byId.forEach(holder -> entries.put(holder.key(), holder.value()));
        return Collections.unmodifiableSet(entries.entrySet());
    }

    public Stream<T> stream() {
        bootstrap();
        return byId.stream().map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() { return stream().iterator(); }

    public Stream<Holder.Reference<T>> holders() {
        bootstrap();
        return List.copyOf(byId).stream();
    }

    /** The registry's Reference for a registered value, a direct holder otherwise. */
    public Holder<T> wrapAsHolder(T value) {
        bootstrap();
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) {
        bootstrap();
        return Optional.ofNullable(byLocation.get(id.location()));
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> id) {
        return getHolder(id).orElseThrow(() -> new IllegalStateException("Missing key in " + key.location() + ": " + id));
    }

    /** Stand-in only: adds the values to the tag (creating it). */
    public void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        tags.computeIfAbsent(tag, ignored -> new LinkedHashSet<>()).addAll(values);
    }

    boolean isInTag(TagKey<T> tag, T value) {
        bootstrap();
        Set<T> members = tags.get(tag);
        return members != null && members.contains(value);
    }

    /** The holders of a bound tag, in binding order; empty if the tag was never bound. */
    public Optional<List<Holder<T>>> getTag(TagKey<T> tag) {
        bootstrap();
        Set<T> members = tags.get(tag);
        if (members == null) return Optional.empty();
        return Optional.of(members.stream().map(this::wrapAsHolder).collect(Collectors.toUnmodifiableList()));
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return getTag(tag).orElse(List.of()); }

    public Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.flatXmap(
                id -> getOptional(id).map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key.location() + ": " + id)),
                value -> {
                    ResourceLocation id = getKey(value);
                    return id != null ? DataResult.success(id)
                            : DataResult.error(() -> "Unknown registry element in " + key.location() + ": " + value);
                });
    }

    public HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> id) { return self.getHolder(id); }

            @Override
            public Stream<Holder.Reference<T>> listElements() { return self.holders(); }
        };
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
