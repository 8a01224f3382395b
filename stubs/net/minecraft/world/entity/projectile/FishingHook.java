// Stand-in for net.minecraft.world.entity.projectile.FishingHook (skeleton: members are added from the mod's callers).
package net.minecraft.world.entity.projectile;

public class FishingHook {
}
