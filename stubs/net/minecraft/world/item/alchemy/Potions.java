// Stand-in for Minecraft's Potions: vanilla potions registered under minecraft:<name> at class init.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The base potions brewing starts from, and one effect potion with its long form. */
public final class Potions {
    /**
     * Only six potions are registered here, unlike vanilla Minecraft, which registers every
     * brewable potion in this class.
     */
    public static final Holder<Potion> WATER = register("water");
    public static final Holder<Potion> MUNDANE = register("mundane");
    public static final Holder<Potion> THICK = register("thick");
    public static final Holder<Potion> AWKWARD = register("awkward");
    public static final Holder<Potion> NIGHT_VISION = register("night_vision");
    public static final Holder<Potion> LONG_NIGHT_VISION = register("long_night_vision");

    private Potions() {}

    private static Holder<Potion> register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.POTION, id, new Potion(name));
        return BuiltInRegistries.POTION.getHolderOrThrow(ResourceKey.create(Registries.POTION, id));
    }

    /** Loads this class, so its potions are in the registry. */
    static void bootstrap() {
    }
}
