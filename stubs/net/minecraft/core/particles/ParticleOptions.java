// Stand-in for Minecraft's ParticleOptions: what a particle to spawn is (nothing is drawn here).
package net.minecraft.core.particles;

/**
 * Minecraft's interface has getType, which is absent here.
 */
public interface ParticleOptions {
}
