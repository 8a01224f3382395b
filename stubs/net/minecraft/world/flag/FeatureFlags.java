// Stand-in for Minecraft's FeatureFlags: the vanilla feature flag and the default enabled set.
package net.minecraft.world.flag;

public final class FeatureFlags {
    /**
     * A plain name here, not a FeatureFlag.
     */
    public static final String VANILLA = "minecraft:vanilla";
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of(VANILLA);
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;

    private FeatureFlags() {}
}
