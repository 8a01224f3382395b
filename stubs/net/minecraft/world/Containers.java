// Stand-in for net.minecraft.world.Containers (skeleton: members are added from the mod's callers).
package net.minecraft.world;

public class Containers {
}
