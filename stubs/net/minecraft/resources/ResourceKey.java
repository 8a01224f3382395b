// Stand-in for net.minecraft.resources.ResourceKey (skeleton: members are added from the mod's callers).
package net.minecraft.resources;

public class ResourceKey<T> {
}
