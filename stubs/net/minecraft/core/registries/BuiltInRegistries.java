// Stand-in for net.minecraft.core.registries.BuiltInRegistries (skeleton: members are added from the mod's callers).
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
