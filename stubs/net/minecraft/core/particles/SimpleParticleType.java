// Stand-in for Minecraft's SimpleParticleType: a particle kind without options, named by its id.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public final class SimpleParticleType implements ParticleOptions {
    private final ResourceLocation id;

    SimpleParticleType(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() { return "SimpleParticleType[" + id + "]"; }
}
