// Stand-in for net.minecraft.core.Holder (skeleton: members are added from the mod's callers).
package net.minecraft.core;

public class Holder<T> {
}
