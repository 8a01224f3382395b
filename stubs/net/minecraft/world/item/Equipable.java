// Stand-in for net.minecraft.world.item.Equipable (skeleton: members are added from the mod's callers).
package net.minecraft.world.item;

public class Equipable {
}
