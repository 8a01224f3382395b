// Stand-in for net.neoforged.neoforge.common.extensions.IMenuTypeExtension (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.common.extensions;

public class IMenuTypeExtension {
}
