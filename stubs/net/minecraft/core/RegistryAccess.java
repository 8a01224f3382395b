// Stand-in for net.minecraft.core.RegistryAccess (skeleton: members are added from the mod's callers).
package net.minecraft.core;

public class RegistryAccess {
}
