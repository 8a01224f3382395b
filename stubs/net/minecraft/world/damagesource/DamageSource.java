// Stand-in for net.minecraft.world.damagesource.DamageSource (skeleton: members are added from the mod's callers).
package net.minecraft.world.damagesource;

public class DamageSource {
}
