// Stand-in for mekanism.api.security.IBlockSecurityUtils (skeleton: members are added from the mod's callers).
package mekanism.api.security;

public class IBlockSecurityUtils {
}
