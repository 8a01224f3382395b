// Stand-in for net.minecraft.world.item.crafting.Recipe (skeleton: members are added from the mod's callers).
package net.minecraft.world.item.crafting;

public interface Recipe<T> {
}
