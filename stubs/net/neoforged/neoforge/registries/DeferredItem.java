// Stand-in for net.neoforged.neoforge.registries.DeferredItem (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.registries;

public class DeferredItem<T> {
}
