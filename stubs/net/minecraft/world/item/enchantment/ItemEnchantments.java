// Stand-in for Minecraft's ItemEnchantments: the enchantments on an item with their levels.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * No show-in-tooltip flag is kept, and the codec reads and writes only the bare id-to-level map,
 * whereas Minecraft writes an object with a levels field and that flag and also reads the bare
 * map.
 */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    /**
     * A map from enchantment id to level (1 to 255). Ids are looked up in the enchantment registry
     * of the registries the ops carry (RegistryOps).
     */
    public static final Codec<ItemEnchantments> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemEnchantments input) {
            Map<String, T> out = new LinkedHashMap<>();
            for (Map.Entry<Holder<Enchantment>, Integer> entry : input.levels.entrySet()) {
                Optional<ResourceKey<Enchantment>> key = entry.getKey().unwrapKey();
                if (key.isEmpty()) return DataResult.error(() -> "Enchantment without a registry id: " + entry.getKey());
                out.put(key.get().location().toString(), ops.createNumeric(entry.getValue()));
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<ItemEnchantments> parse(DynamicOps<T> ops, T input) {
            if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Enchantments need registry access");
            Optional<HolderLookup.RegistryLookup<Enchantment>> lookup = registryOps.provider().lookup(Registries.ENCHANTMENT);
            if (lookup.isEmpty()) return DataResult.error(() -> "No enchantment registry");
            return ops.getMap(input).flatMap(map -> {
                Mutable result = new Mutable(EMPTY);
                for (Map.Entry<String, T> entry : map.entrySet()) {
                    ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
                    Optional<? extends Holder<Enchantment>> holder = id == null ? Optional.empty()
                            : lookup.get().get(ResourceKey.create(Registries.ENCHANTMENT, id));
                    if (holder.isEmpty()) return DataResult.error(() -> "Unknown enchantment " + entry.getKey());
                    DataResult<Number> level = ops.getNumberValue(entry.getValue());
                    if (level.isError() || level.getOrThrow().intValue() < 1 || level.getOrThrow().intValue() > 255)
                        return DataResult.error(() -> "Bad level for " + entry.getKey());
                    result.set(holder.get(), level.getOrThrow().intValue());
                }
                return DataResult.success(result.toImmutable());
            });
        }
    };

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getOrDefault(enchantment, 0);
    }

    public Set<Holder<Enchantment>> keySet() {
        return levels.keySet();
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemEnchantments enchantments && levels.equals(enchantments.levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    @Override
    public String toString() {
        return "ItemEnchantments" + levels;
    }

    /** A changeable copy, turned back into ItemEnchantments with toImmutable(). */
    public static final class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments enchantments) {
            this.levels = new LinkedHashMap<>(enchantments.levels);
        }

        /** Sets the level; 0 or less removes the enchantment. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.remove(enchantment);
            else levels.put(enchantment, Math.min(level, 255));
        }

        /** Raises the level to at least the given one. */
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) levels.merge(enchantment, Math.min(level, 255), Math::max);
        }

        public ItemEnchantments toImmutable() {
            return levels.isEmpty() ? EMPTY : new ItemEnchantments(levels);
        }
    }
}
