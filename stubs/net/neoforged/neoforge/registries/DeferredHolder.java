// Stand-in for net.neoforged.neoforge.registries.DeferredHolder (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.registries;

public class DeferredHolder<T, U> {
}
