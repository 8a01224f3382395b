// Stand-in for net.minecraft.core.DefaultedRegistry (skeleton: members are added from the mod's callers).
package net.minecraft.core;

public class DefaultedRegistry<T> {
}
