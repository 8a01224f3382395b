// Stand-in for net.minecraft.core.particles.ParticleTypes (skeleton: members are added from the mod's callers).
package net.minecraft.core.particles;

public class ParticleTypes {
}
