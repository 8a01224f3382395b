// Stand-in for net.minecraft.world.SimpleContainer (skeleton: members are added from the mod's callers).
package net.minecraft.world;

public class SimpleContainer {
}
