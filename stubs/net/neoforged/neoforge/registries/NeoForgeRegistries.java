// Stand-in for net.neoforged.neoforge.registries.NeoForgeRegistries (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
}
