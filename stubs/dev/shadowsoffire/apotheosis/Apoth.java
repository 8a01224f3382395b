// Stand-in for Apotheosis's Apoth: the rarity and affix data components that mark affixed gear.
package dev.shadowsoffire.apotheosis;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Apoth {
    public static class Components {
        /** The id of the item's loot rarity. */
        public static final DataComponentType<ResourceLocation> RARITY = register("rarity", ResourceLocation.CODEC);
        /** The ids of the affixes rolled on the item. */
        public static final DataComponentType<List<ResourceLocation>> AFFIXES = register("affixes", ResourceLocation.CODEC.listOf());

        private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
            return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
                    ResourceLocation.fromNamespaceAndPath("apotheosis", name),
                    DataComponentType.<T>builder().persistent(codec).build());
        }
    }
}
