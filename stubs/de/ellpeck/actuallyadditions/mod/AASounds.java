// Stand-in for Actually Additions' AASounds: its sound events (actuallyadditions:<name>).
package de.ellpeck.actuallyadditions.mod;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class AASounds {
    private static final SoundEvent RECONSTRUCTOR_SOUND = register("reconstructor");
    public static final Supplier<SoundEvent> RECONSTRUCTOR = () -> RECONSTRUCTOR_SOUND;

    private AASounds() {
    }

    private static SoundEvent register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("actuallyadditions", name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
