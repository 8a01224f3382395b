// Stand-in for Immersive Engineering's IEApiDataComponents: the blueprint category component, registered when first used.
package blusunrize.immersiveengineering.api;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class IEApiDataComponents {
    /**
     * The component is registered straight into the built-in registry when this class first loads;
     * Immersive Engineering registers its data components through a deferred register during mod
     * loading.
     */
    private static final DataComponentType<String> BLUEPRINT = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            ResourceLocation.fromNamespaceAndPath("immersiveengineering", "blueprint"),
            DataComponentType.<String>builder().persistent(Codec.STRING).build());

    public static final Supplier<DataComponentType<String>> BLUEPRINT_TYPE = () -> BLUEPRINT;
}
