// Stand-in for net.minecraft.world.entity.LivingEntity (skeleton: members are added from the mod's callers).
package net.minecraft.world.entity;

public class LivingEntity {
}
