// Stand-in for net.neoforged.neoforge.items.IItemHandler (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.items;

public class IItemHandler {
}
