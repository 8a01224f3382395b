// Stand-in for net.neoforged.neoforge.registries.DeferredRegister (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.registries;

public class DeferredRegister<T> {
    public static class Blocks {
    }
    public static class Items {
    }
}
