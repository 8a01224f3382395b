// Stand-in for net.minecraft.world.Container (skeleton: members are added from the mod's callers).
package net.minecraft.world;

public class Container {
}
