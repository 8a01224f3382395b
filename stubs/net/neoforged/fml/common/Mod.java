// Stand-in for net.neoforged.fml.common.Mod (skeleton: members are added from the mod's callers).
package net.neoforged.fml.common;

public @interface Mod {
}
