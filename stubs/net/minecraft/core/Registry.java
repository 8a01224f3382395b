// Stand-in for net.minecraft.core.Registry (skeleton: members are added from the mod's callers).
package net.minecraft.core;

public class Registry {
}
