// Stand-in for net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.extensions.common;

public class IClientFluidTypeExtensions {
}
