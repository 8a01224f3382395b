// Stand-in for Minecraft's ParticleTypes: the vanilla particle kinds the mod spawns.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    /**
     * These types are in no registry, unlike Minecraft's particle types.
     */
    public static final SimpleParticleType POOF = new SimpleParticleType(ResourceLocation.withDefaultNamespace("poof"));
    public static final SimpleParticleType END_ROD = new SimpleParticleType(ResourceLocation.withDefaultNamespace("end_rod"));

    private ParticleTypes() {}
}
