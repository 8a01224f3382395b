// Stand-in for Minecraft's Instruments: keys of the goat horn instruments, registered at class init.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Instruments {
    /**
     * Only the ponder horn is defined, unlike Minecraft, which defines eight goat horn
     * instruments.
     */
    public static final ResourceKey<Instrument> PONDER_GOAT_HORN = register("ponder_goat_horn");

    private Instruments() {}

    private static ResourceKey<Instrument> register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.INSTRUMENT, id, new Instrument(140, 256.0F));
        return ResourceKey.create(Registries.INSTRUMENT, id);
    }

    /** Loads this class, so its instruments are in the registry. */
    static void bootstrap() {
    }
}
