// Stand-in for net.neoforged.fml.ModList (skeleton: members are added from the mod's callers).
package net.neoforged.fml;

public class ModList {
}
