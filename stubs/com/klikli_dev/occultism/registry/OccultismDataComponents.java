// Stand-in for Occultism's data components: the spirit name carried by spirit items, registered when first used.
package com.klikli_dev.occultism.registry;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class OccultismDataComponents {
    public static final DataComponentType<String> SPIRIT_NAME = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            ResourceLocation.fromNamespaceAndPath("occultism", "spirit_name"),
            DataComponentType.<String>builder().persistent(Codec.STRING).build());
}
