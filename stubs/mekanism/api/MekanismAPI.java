// Stand-in for Mekanism's MekanismAPI: the chemical registry (mekanism:chemical) and the empty chemical.
package mekanism.api;

import mekanism.api.chemical.Chemical;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds the chemical registry and empty chemical at class load and adds the registry to
 * BuiltInRegistries.REGISTRY.
 */
public final class MekanismAPI {
    public static final ResourceKey<Registry<Chemical>> CHEMICAL_REGISTRY_NAME =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("mekanism", "chemical"));
    /** Unknown ids fall back to mekanism:empty. */
    public static final DefaultedRegistry<Chemical> CHEMICAL_REGISTRY =
            new DefaultedRegistry<>("mekanism:empty", CHEMICAL_REGISTRY_NAME);
    public static final Chemical EMPTY_CHEMICAL = Registry.register(CHEMICAL_REGISTRY,
            ResourceLocation.fromNamespaceAndPath("mekanism", "empty"), new Chemical());

    static {
        Registry.register(BuiltInRegistries.REGISTRY, CHEMICAL_REGISTRY_NAME.location(), CHEMICAL_REGISTRY);
    }

    private MekanismAPI() {
    }
}
