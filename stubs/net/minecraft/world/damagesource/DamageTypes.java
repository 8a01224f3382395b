// Stand-in for net.minecraft.world.damagesource.DamageTypes (skeleton: members are added from the mod's callers).
package net.minecraft.world.damagesource;

public class DamageTypes {
}
