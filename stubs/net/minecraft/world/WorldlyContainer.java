// Stand-in for net.minecraft.world.WorldlyContainer (skeleton: members are added from the mod's callers).
package net.minecraft.world;

public interface WorldlyContainer {
}
