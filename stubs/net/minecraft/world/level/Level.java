// Stand-in for net.minecraft.world.level.Level (skeleton: members are added from the mod's callers).
package net.minecraft.world.level;

public class Level {
}
