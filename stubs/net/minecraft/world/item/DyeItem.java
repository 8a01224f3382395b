// Stand-in for net.minecraft.world.item.DyeItem (skeleton: members are added from the mod's callers).
package net.minecraft.world.item;

public class DyeItem {
}
