// Stand-in for Draconic Evolution's ItemData: the data components its equipment keeps, registered under draconicevolution:<id>.
package com.brandon3055.draconicevolution.init;

import com.brandon3055.draconicevolution.items.equipment.IModularTieredItem;
import com.mojang.serialization.Codec;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

public final class ItemData {
    private ItemData() {
    }

    /** The identity of a module host (equipment), saved once chosen. */
    public static final Supplier<DataComponentType<UUID>> PROVIDER_IDENTITY =
            register("provider_identity", Codec.STRING.xmap(UUID::fromString, UUID::toString));
    /** The host's configured properties by name (decimals and integers). */
    public static final Supplier<DataComponentType<CustomData>> CONFIG_PROPERTIES = register("config_properties", CustomData.CODEC);
    /** The modules installed in the host. */
    public static final Supplier<DataComponentType<CustomData>> MODULE_ENTITIES = register("module_entities", CustomData.CODEC);
    /** The energy held by modular equipment. */
    public static final Supplier<DataComponentType<Long>> MODULAR_ENERGY_CAPABILITY = register("modular_energy", Codec.LONG);
    /** Attack attributes worked out on the equipment's tick; not saved. */
    public static final Supplier<DataComponentType<IModularTieredItem.AttributeData>> ATTRIBUTES = register("attributes", null);

    private static <T> Supplier<DataComponentType<T>> register(String id, Codec<T> codec) {
        DataComponentType.Builder<T> builder = DataComponentType.builder();
        DataComponentType<T> type = (codec == null ? builder : builder.persistent(codec)).build();
        Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.fromNamespaceAndPath("draconicevolution", id), type);
        return () -> type;
    }
}
