// Stand-in for net.minecraft.world.level.material.PushReaction (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.material;

public class PushReaction {
}
