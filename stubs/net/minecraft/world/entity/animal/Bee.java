// Stand-in for net.minecraft.world.entity.animal.Bee (skeleton: members are added from the mod's callers).
package net.minecraft.world.entity.animal;

public class Bee {
}
