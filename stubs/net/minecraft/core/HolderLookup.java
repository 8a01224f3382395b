// Stand-in for net.minecraft.core.HolderLookup (skeleton: members are added from the mod's callers).
package net.minecraft.core;

public class HolderLookup {
    public static class Provider {
    }
}
