// Stand-in for net.minecraft.world.entity.Mob (skeleton: members are added from the mod's callers).
package net.minecraft.world.entity;

public class Mob {
}
