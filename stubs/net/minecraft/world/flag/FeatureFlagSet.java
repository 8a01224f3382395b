// Stand-in for Minecraft's FeatureFlagSet: a set of enabled feature flags (by name).
package net.minecraft.world.flag;

import java.util.Arrays;
import java.util.Set;

public final class FeatureFlagSet {
    /**
     * Holds flag names; Minecraft's holds a bit mask within a flag universe.
     */
    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) { this.flags = Set.copyOf(flags); }

    public static FeatureFlagSet of(String... flags) { return new FeatureFlagSet(Set.copyOf(Arrays.asList(flags))); }

    @Override public boolean equals(Object o) { return o instanceof FeatureFlagSet other && flags.equals(other.flags); }

    @Override public int hashCode() { return flags.hashCode(); }

    @Override public String toString() { return "FeatureFlagSet" + flags; }
}
