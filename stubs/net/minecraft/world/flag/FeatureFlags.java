// Stand-in for net.minecraft.world.flag.FeatureFlags (skeleton: members are added from the mod's callers).
package net.minecraft.world.flag;

public class FeatureFlags {
}
