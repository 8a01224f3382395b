// Stand-in for net.neoforged.neoforge.registries.DeferredBlock (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.registries;

public class DeferredBlock<T> {
}
