// Stand-in for net.minecraft.resources.ResourceLocation (skeleton: members are added from the mod's callers).
package net.minecraft.resources;

public class ResourceLocation {
}
