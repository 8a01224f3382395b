// Stand-in for net.minecraft.core.NonNullList (skeleton: members are added from the mod's callers).
package net.minecraft.core;

public class NonNullList<T> {
}
