// Stand-in for net.neoforged.neoforge.common.ItemAbility (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.common;

public class ItemAbility {
}
